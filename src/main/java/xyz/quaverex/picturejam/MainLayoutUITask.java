/*
 * Base class for UI tasks on the main work screen that block collage interaction while they run.
 * The constructor looks up the collage display, the rendering manager and two back buttons from
 * the activity. onStart disables them, onDone enables them again whether or not the task was
 * cancelled, and each finished iteration triggers a complete redraw.
 */
package xyz.quaverex.picturejam;

import Beatmup.AndroidUITask;
import Beatmup.Visual.AndroidGLDisplay;

import android.view.View;

public abstract class MainLayoutUITask extends AndroidUITask {
  public MainLayoutUITask(MainWorkActivity context) {
    super(context);

    mainCollageDisplay = (AndroidGLDisplay) context.findViewById(R.id.collageView);
    renderingManager = context.getRenderingManager();

    lockingViews = new View[] {
      context.findViewById(R.id.buttonBackToSettingsFromFrameColor),
      context.findViewById(R.id.buttonBackToSettingsFromCornerRounding)
    };
  }

  @Override public void onStart() {
    mainCollageDisplay.setUIActionsEnabled(false);
    for (View v : lockingViews) v.setEnabled(false);
  }

  @Override public void onDone(boolean cancelled){
    for (View v : lockingViews) v.setEnabled(true);
    mainCollageDisplay.setUIActionsEnabled(true);
  }
  @Override public void onIterationDone() {
    renderingManager.completeRedraw();
  }

  @Override public boolean iterationCancelled() {
    return super.iterationCancelled();
  }

  private AndroidGLDisplay mainCollageDisplay;
  private RenderingManager renderingManager;
  private final View[] lockingViews;
}
