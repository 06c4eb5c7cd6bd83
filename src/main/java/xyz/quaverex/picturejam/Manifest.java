/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package xyz.quaverex.picturejam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "xyz.quaverex.picturejam.full.permission.C2D_MESSAGE";
    }
}
