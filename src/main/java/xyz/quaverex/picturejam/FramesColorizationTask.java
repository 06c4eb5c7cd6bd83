/*
 * Background task that applies a colorizer to the collage. switchMode or switchColor choose the
 * colorizer, and the main view's actions are disabled while a background image is applied.
 */
package xyz.quaverex.picturejam;

import Beatmup.Imaging.Color;

import xyz.quaverex.picturejam.Collage.Colorizer;

public class FramesColorizationTask extends MainLayoutUITask {

	/**
	 * Stays null until a mode or colour is chosen; process then does nothing.
	 */
	private Colorizer colorizer;
	private MainWorkActivity activity;

	public FramesColorizationTask(MainWorkActivity activity) {
		super(activity);
		this.activity = activity;
	}

	public void switchMode(Colorizer.Mode mode) {
		colorizer = new Colorizer(mode);
	}

	public void switchColor(final Color color) {
		colorizer = new Colorizer(color);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (colorizer != null && colorizer.backgroundImageApplies()) {
			activity.setUIActionsEnabledInMainView(false);
		}
	}

	@Override
	public void onDone(boolean byCancel) {
		super.onDone(byCancel);
		// Re-enabled whether or not onStart disabled the actions.
		activity.setUIActionsEnabledInMainView(true);
	}

	@Override
	public void process() {
		if (colorizer != null) {
			colorizer.apply(activity, Static.getContext(), Static.getCollage(), this);
		}
	}
}
