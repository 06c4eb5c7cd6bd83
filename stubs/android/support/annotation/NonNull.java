// Stand-in for the support library's android.support.annotation.NonNull.
package android.support.annotation;

public @interface NonNull {
}
