/*
 * Drives one colour adjustment of the rendering manager from a seek bar: moves set brightness,
 * saturation or hue from the bar's fraction and redraw, and releasing the bar records the value
 * under a name in the collage's saved state.
 */
package xyz.quaverex.picturejam;

import android.widget.SeekBar;

public class CollageAdjustmentChangingListener implements SeekBar.OnSeekBarChangeListener {
	public enum AdjustmentParameter {
		BRIGHTNESS,
		SATURATION,
		HUE,
	}
	private final AdjustmentParameter adjustmentParameter;
	private final RenderingManager renderingManager;
	private float adjustmentValue;
	/**
	 * Indexed by adjustmentParameter.ordinal(), so entries must stay in enum declaration order; a
	 * new enum constant needs a matching name here.
	 */
	private String[] adjustmentXmlNames = {
			"brightness",
			"saturation",
			"hue_offset",
	};

	public CollageAdjustmentChangingListener(RenderingManager renderingManager, AdjustmentParameter adjustmentParameter) {
		this.renderingManager = renderingManager;
		this.adjustmentParameter = adjustmentParameter;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Saves the value at the bar's final position, also when the bar was not moved.
		onProgressChanged(seekBar, seekBar.getProgress(), true);
		Static.getCollage().stateSaveCollageAdjustment(
			adjustmentXmlNames[adjustmentParameter.ordinal()],
			adjustmentValue
		);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser) {
			// E.g. progress 50 on a bar with max 200 yields 0.25 for whichever parameter this
			// listener drives.
			adjustmentValue = (float) progress / (float) seekBar.getMax();
			switch (adjustmentParameter) {
				case BRIGHTNESS:
					renderingManager.setLuminosity(adjustmentValue);
					break;
				case SATURATION:
					renderingManager.setSaturation(adjustmentValue);
					break;
				case HUE:
					renderingManager.setHue(adjustmentValue, true);
					break;
			}
			renderingManager.draw(true);
		}
	}
}
