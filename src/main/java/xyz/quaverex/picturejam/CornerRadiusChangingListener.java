/*
 * Rounds the frame corners of every adjustable photoslot while the seek bar moves, with the radius
 * set to the collage's maximum radius times the bar's fraction. On release, it reapplies the final
 * position and records that radius in the collage state for each adjustable slot.
 */
package xyz.quaverex.picturejam;

import android.widget.SeekBar;

import xyz.quaverex.picturejam.Collage.Photoslot;

public class CornerRadiusChangingListener implements SeekBar.OnSeekBarChangeListener {

	private RenderingManager renderingManager;
	/**
	 * Last applied radius; onStopTrackingTouch saves it.
	 */
	private float radiusInPixels;

	public CornerRadiusChangingListener(RenderingManager renderingManager) {
		this.renderingManager = renderingManager;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Example: progress 30 of 100 with a maximum radius of 40 gives 12 pixels.
			float value = (float)progress / seekBar.getMax();
			int count = Static.getCollage().getPhotoslotCount();
			radiusInPixels = Static.getCollage().getMaxCornerRadius() * value;

			for (int i = 0; i < count; i++) {
				Photoslot slot = Static.getCollage().getPhotoslot(i);
				if (slot.isCornerRadiusAdjustable()) {
					slot.roundCorners(radiusInPixels);
				}
			}
			renderingManager.draw(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// nothing to do here
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Reapplying the final position keeps the saved radius equal to the bar's last value.
		onProgressChanged(seekBar, seekBar.getProgress(), true);
		int count = Static.getCollage().getPhotoslotCount();
		for (int i = 0; i < count; i++) {
			Photoslot slot = Static.getCollage().getPhotoslot(i);
			if (slot.isCornerRadiusAdjustable()) {
				Static.getCollage().stateSaveFrameRoundings(slot, radiusInPixels);
			}
		}
	}
}
