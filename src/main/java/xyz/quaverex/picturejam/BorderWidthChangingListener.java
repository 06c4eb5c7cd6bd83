/*
 * Turns seek bar positions into a border width shared by every photoslot of the global collage,
 * redrawing on each user move and recording per-slot state once the bar is released.
 */
package xyz.quaverex.picturejam;

import android.widget.SeekBar;

import xyz.quaverex.picturejam.Collage.Photoslot;

public class BorderWidthChangingListener implements SeekBar.OnSeekBarChangeListener {

	private RenderingManager renderingManager;
	private float width;
	
	public BorderWidthChangingListener(RenderingManager manager){
		renderingManager = manager;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser){
			float value = (float)progress / (float)seekBar.getMax();
			// Adding 1e-12 makes progress 0 give a tiny positive width rather than exactly zero;
			// at other positions the amount is below float precision, e.g. 0.5f stays 0.5f.
			value += 0.000000000001;
			int photoslotCount = Static.getCollage().getPhotoslotCount();
			width = Static.getCollage().getMaxBorderWidth() * value;
			for(int i = 0; i < photoslotCount; i++){
				Photoslot slot = Static.getCollage().getPhotoslot(i);
				slot.setBorderWidth(width);
			}
			renderingManager.draw(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	/**
	 * Saves the width at the bar's final position once per drag, only for slots whose border width
	 * is adjustable.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Forcing fromUser to true recomputes width and redraws from the final progress even if no
		// move event arrived, so the width saved below is current.
		onProgressChanged(seekBar, seekBar.getProgress(), true);
		int photoslotCount = Static.getCollage().getPhotoslotCount();
		for(int i = 0; i < photoslotCount; i++){
			Photoslot slot = Static.getCollage().getPhotoslot(i);
			if(slot.isBorderWidthAdjustable()) {
                Static.getCollage().stateSaveBorderWidth(slot, width);
            }
		}
	}
}
