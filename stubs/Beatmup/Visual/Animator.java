// Stand-in for the imaging and rendering library: the timer of delayed UI events, a Handler of
// the main Looper.
package Beatmup.Visual;

import android.os.Handler;
import android.os.Looper;

public class Animator {
    private static Animator instance;

    final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized Animator getInstance() {
        if (instance == null) instance = new Animator();
        return instance;
    }
}
