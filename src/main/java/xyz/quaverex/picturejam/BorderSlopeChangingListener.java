/*
 * Turns seek bar positions into a border slope shared by every photoslot of the global collage;
 * each user move rescales the slope and redraws, and releasing the bar reapplies the final
 * position before recording state.
 */
package xyz.quaverex.picturejam;

import android.widget.SeekBar;

import xyz.quaverex.picturejam.Collage.Photoslot;

public class BorderSlopeChangingListener implements SeekBar.OnSeekBarChangeListener {

	private RenderingManager renderingManager;
	/**
	 * Last slope computed by onProgressChanged; onStopTrackingTouch refreshes it first, so the
	 * saved value matches the bar's end position.
	 */
	private float slope;
	
	public BorderSlopeChangingListener(RenderingManager manager){
		renderingManager = manager;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser){
			// Fraction of the bar's range; e.g. progress 25 of max 100 gives 0.25, so the slope
			// becomes a quarter of the collage's maximum.
			float value = (float)progress / (float)seekBar.getMax();
			int photoslotCount = Static.getCollage().getPhotoslotCount();
			slope = Static.getCollage().getMaxBorderSlope() * value;
			// Every slot receives the new slope whether or not it is adjustable; only the saving
			// step filters by isBorderSlopeAdjustable.
			for(int i = 0; i < photoslotCount; i++){
				Photoslot slot = Static.getCollage().getPhotoslot(i);
				slot.setBorderSlope(slope);
			}
			renderingManager.draw(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	/**
	 * The slope at the bar's final position is saved only for slots that allow adjustment and only
	 * when dragging ends, giving one saved state per drag.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		onProgressChanged(seekBar, seekBar.getProgress(), true);
		int photoslotCount = Static.getCollage().getPhotoslotCount();
		for(int i = 0; i < photoslotCount; i++){
			Photoslot slot = Static.getCollage().getPhotoslot(i);
			if(slot.isBorderSlopeAdjustable()) {
                Static.getCollage().stateSaveBorderSlope(slot, slope);
            }
		}
	}
}
