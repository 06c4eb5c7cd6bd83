package xyz.quaverex.picturejam;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;

/**
 *
 * A special class that helps to map request codes onto Intent actions
 *
 * The limitation of this mapping is the way the request code is built: first goes the action code
 * (the action ordinal), and second comes the action indexed parameter. An example of such parameter
 * is the photo slot index where the resulting image should be returned
 *
 */
public class ActivityCodeMapping {
    public enum Action { LOAD_FROM_CAMERA, LOAD_FROM_GALLERY, LOAD_FROM_APP, MAKE_AUTOCOLLAGE, START_INLINE_CAMERA, SELECT_TEMPLATE, SHOW_EXPORT_LAYOUT, LOAD_CUSTOM_BACKGROUND, NO_ACTION }

    public static final int WEBPAGE_RESULT_USER_ACTION = 11;

    private static final int ACTION_COUNT = Action.values().length;

    private static int mapToRequestCode(Action act, int param) {
        // Packs action and parameter into one code: ordinal + 9 * param, e.g. LOAD_FROM_GALLERY
        // (1) with slot 2 gives 19. Reordering or adding Action values changes every code.
        return act.ordinal() + ACTION_COUNT * param;
    }

    public static void startActivityForResult(Activity activity, Intent intent, Action act, int param) {
        // Negative parameters would break the modulo and division decoding in getAction and
        // getActionParameter.
        if (param < 0)
            throw new IllegalArgumentException("Negative parameter");
        activity.startActivityForResult(intent, mapToRequestCode(act, param));
    }

    public static void startActivityForResult(Activity activity, Intent intent, Action act) {
        startActivityForResult(activity, intent, act, 0);
    }

    /**
     * Unlike startActivityForResult, the parameter is not checked here, so a negative value yields
     * a code that decodes wrongly.
     */
    public static void requestPermissions(Activity activity, String[] permissions, Action act, int param) {
        ActivityCompat.requestPermissions(activity, permissions, mapToRequestCode(act, param));
    }

    public static Action getAction(int requestCode) {
        // Inverse of mapToRequestCode; assumes the code was built by this class and is
        // non-negative.
        return Action.values()[requestCode % ACTION_COUNT];
    }

    public static int getActionParameter(int requestCode) {
        return requestCode / ACTION_COUNT;
    }
}
