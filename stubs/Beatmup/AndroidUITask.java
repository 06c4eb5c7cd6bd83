// Stand-in for the imaging and rendering library: a task with UI callbacks. execute() calls onStart
// on the calling (UI) thread, process on a new background thread, then onIterationDone (unless
// cancelled) and onDone on the UI thread through a Handler of the main Looper.
package Beatmup;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class AndroidUITask {
    private volatile boolean cancelled;

    public AndroidUITask(Activity activity) {
    }

    public abstract void onStart();

    public abstract void onDone(boolean cancelled);

    public abstract void onIterationDone();

    public abstract void process();

    public boolean iterationCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    public void execute() {
        cancelled = false;
        onStart();
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    process();
                } finally {
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled) onIterationDone();
                            onDone(cancelled);
                        }
                    });
                }
            }
        }).start();
    }
}
