package xyz.quaverex.picturejam.Collage;

import Beatmup.Bitmap;
import Beatmup.Geometry.IntRectangle;
import Beatmup.Imaging.AndroidBitmap;
import Beatmup.Imaging.Color;
import Beatmup.Imaging.Filters.Resampler;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import xyz.quaverex.picturejam.IOControl.ImageExporter;
import xyz.quaverex.picturejam.LoadPhotoTask;
import xyz.quaverex.picturejam.MainLayoutUITask;

/**
 * A manipulator that sets background image and colors to photo slots in the collage.
 */

public class Colorizer {

	public static final String CUSTOM_BACKGROUND_PATH = "custom-bg.jpg";

	public enum Mode {

		CONSTANT_COLOR,
		GREEN_GRASS,
		BLUE_WATER,
		RED_BERRIES,
		SANDY_SAND,
		BROWN_COFFEE,
		METALLIC_GRADIENT,
		RAINBOW_GRADIENT,
		RANDOM_COLORS,
		DANGER_STRIPES,
		CUSTOM_BACKGROUND
	}

	private static final class Backgrounds {

		static final String PATH = "collage-bg" + File.separatorChar;

		static final String GREEN_GRASS = PATH + "green-grass.jpg";
		static final String BLUE_WATER = PATH + "blue-water.jpg";
		static final String RED_BERRIES = PATH + "red-berries.jpg";
		static final String BROWN_COFFEE = PATH + "brown-coffee.jpg";
		static final String SANDY_SAND = PATH + "sandy-sand.jpg";
		static final String METALLIC_GRADIENT = PATH + "metallic.png";
		static final String RAINBOW_GRADIENT = PATH + "rainbow.png";
		static final String RANDOM_COLORS = PATH + "random-colors.jpg";
		static final String DANGER_STRIPES = PATH + "danger.jpg";
	}
	
	private Mode mode;
	private String backgroundImagePath;
	private Color basicColor;

	/**
	 * Initializes the Colorizer in the CONSTANT_COLOR mode.
	 * @param basicColor the color to use
	 */
	public Colorizer(Color basicColor) {
		this.mode = Mode.CONSTANT_COLOR;
		this.backgroundImagePath = null;
		this.basicColor = basicColor;
	}

	/**
	 * Initializes the Colorizer in one of the modes.
	 * @param mode the operation mode to use
	 */
	public Colorizer(Mode mode) {
		
		this.mode = mode;
		switch (mode) {
			case GREEN_GRASS:
				// RAINBOW_GRADIENT and RANDOM_COLORS leave basicColor null; apply never reads it
				// for them because they take hue colours.
				basicColor = new Color(65, 130, 0, 0x7f);
				backgroundImagePath = Backgrounds.GREEN_GRASS;
				break;
			case BLUE_WATER:
				basicColor = new Color(70, 225, 253, 0x40);
				backgroundImagePath = Backgrounds.BLUE_WATER;
				break;
			case RED_BERRIES:
				basicColor = new Color(189, 0, 18, 255);
				backgroundImagePath = Backgrounds.RED_BERRIES;
				break;
			case SANDY_SAND:
				basicColor = new Color(218, 168, 117, 224);
				backgroundImagePath = Backgrounds.SANDY_SAND;
				break;
			case BROWN_COFFEE:
				basicColor = new Color(89, 45, 36, 255);
				backgroundImagePath = Backgrounds.BROWN_COFFEE;
				break;
			case METALLIC_GRADIENT:
				basicColor = new Color(96, 96, 96, 255);
				backgroundImagePath = Backgrounds.METALLIC_GRADIENT;
				break;
			case RAINBOW_GRADIENT:
				backgroundImagePath = Backgrounds.RAINBOW_GRADIENT;
				break;
			case RANDOM_COLORS:
				backgroundImagePath = Backgrounds.RANDOM_COLORS;
				break;
			case DANGER_STRIPES:
				basicColor = new Color(0xff, 0, 0, 192);
				backgroundImagePath = Backgrounds.DANGER_STRIPES;
				break;
			case CUSTOM_BACKGROUND:
				basicColor = new Color(0, 0, 0, 0);
				backgroundImagePath = CUSTOM_BACKGROUND_PATH;
				break;
			// CONSTANT_COLOR with no colour given is white and goes on to the default; a null path
			// makes apply generate a solid colour background.
			case CONSTANT_COLOR:
				basicColor = Color.WHITE;
			default:
				backgroundImagePath = null;
		}
	}
	
	/**
	 * Checks if this works with a background image.
	 * @return <code>true</code> if this operates with a background image.
	 */
	public boolean backgroundImageApplies() {
		return backgroundImagePath != null;
	}

	/**
	 * Sets background image and colors to the collage's photo slots
	 * according to the Colorizer's properties.
	 * @param context application context
	 * @param beatmup Beatmup context
	 * @param collage the collage
	 */
	public void apply(Context context, Beatmup.Context beatmup, Collage collage) {
		apply(context, beatmup, collage, null);
	}

	/**
	 * Sets background image and colors to the collage's photo slots
	 * according to the Colorizer's properties.
	 * @param context application context
	 * @param beatmup Beatmup context
	 * @param collage the collage
	 * @param maker task checked for cancellation, or <code>null</code>
	 */
	public void apply(Context context, Beatmup.Context beatmup, Collage collage, MainLayoutUITask maker) {
		
		int slots = collage.getPhotoslotCount();
		float angle = (float)Math.random() * 360f;
		float deviation = 0f;
		
		// Color the photo slots
		for (int i = 0; i < slots; i++) {
			
			if (maker != null && maker.iterationCancelled()) return;
			
			Color newColor;
			if (mode == Mode.RANDOM_COLORS || mode == Mode.RAINBOW_GRADIENT) {
				// Integer division, so the hue step is 0 for more than 360 slots and rounds down
				// otherwise, e.g. 7 slots step 51 degrees, not 51.4.
				angle += 360 / slots;
				newColor = Color.byHue(angle);
			} else {
				// With deviation fixed at 0 the scale factor is always 1, so every slot gets
				// basicColor unchanged.
				newColor = basicColor.scale(1f - ((float)Math.random() - 0.5f) * deviation, 1);
			}
			Photoslot slot = collage.getPhotoslot(i);
			if (slot.isColorizable()) {
				slot.colorize(newColor);
				collage.stateSaveFrameColor(slot, newColor);
			}
		}
		
		// The custom background still goes through when the task is cancelled, so the custom file
		// is still cropped and resaved.
		if (mode != Mode.CUSTOM_BACKGROUND && maker != null && maker.iterationCancelled()) return;
		
		// Set background image
		String bgPath = backgroundImagePath;
		if (collage.hasColorizableBackground()) {
			
			AndroidBitmap newBackground = null;
			
			try {
				if (mode == Mode.CUSTOM_BACKGROUND) {
					// load user-specified background image
					
					// read to determine the size
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(new File(context.getFilesDir(), bgPath).getAbsolutePath(), opts);
					final int bitmapHeight = opts.outHeight;
					final int bitmapWidth = opts.outWidth;
					// subsample input image to improve memory footprint
					final int MAX_DIMENSION = 1024;
					if (bitmapWidth > MAX_DIMENSION || bitmapHeight > MAX_DIMENSION) {
						// Picks the power-of-two subsampling factor per axis so that axis fits in
						// MAX_DIMENSION, e.g. a height of 3000 gives 3000/1024 ≈ 2.93, log2
						// rounded up to 2, ratio 4, so 750 rows.
						final int heightRatio = (int)Math.pow(2, Math.ceil(Math.log(bitmapHeight / (float)MAX_DIMENSION) / Math.log(2)));
						final int widthRatio = (int)Math.pow(2, Math.ceil(Math.log(bitmapWidth / (float)MAX_DIMENSION) / Math.log(2)));
						// Takes the smaller of the two ratios, so only the shorter overshoot is
						// met and the other side may still be above 1024 after decoding.
						opts.inSampleSize = Math.min(heightRatio, widthRatio);
					} else opts.inSampleSize = 1;
					opts.inJustDecodeBounds = false;

					// File representation of the custom background
					File customBackground = new File(context.getFilesDir(), bgPath);

					// load the image
					AndroidBitmap unscaled = AndroidBitmap.decodeFile(beatmup, customBackground.getAbsolutePath(), opts);
					// Returns with the old background and saved state untouched when the custom
					// file cannot be decoded.
					if (unscaled == null) return;

                    int w = collage.getWidth();
                    int h = collage.getHeight();

                    // crop the larger part to match the collage aspect
                    float srcAr = (float)unscaled.getWidth() / unscaled.getHeight();
                    float trgAr = (float)w / h;
                    int th, tw;
                    // A source wider than the collage keeps its full height and trims width;
                    // otherwise it keeps full width and trims height. E.g. a 1000x500 source for a
                    // 400x400 collage gives a 500x500 crop.
                    if (srcAr > trgAr) {
                        th = unscaled.getHeight();
                        tw = (int)Math.floor(th * trgAr);
                    } else {
                        tw = unscaled.getWidth();
                        th = (int)Math.floor(tw / trgAr);
                    }

                    int cx = unscaled.getWidth() / 2;
                    int cy = unscaled.getHeight() / 2;
                    // The rectangle is centred on the source; with odd sizes, integer halving can
                    // make it one pixel smaller than tw x th.
                    Bitmap crop = unscaled.copyRegion(new IntRectangle(cx - tw/2, cy - th/2, cx + tw/2, cy + th/2));
                    Bitmap.recycle(unscaled);

					// create the target bitmap
					newBackground = AndroidBitmap.createColorBitmap(beatmup, collage.getWidth(), collage.getHeight());

					// resample the background image
					Resampler resampler = new Resampler(beatmup);
					resampler.setBitmaps(crop, newBackground);
					resampler.execute();

                    // release the cropped bitmap
                    Bitmap.recycle(crop);

                    // save the edited custom background
                    ImageExporter.saveToFile(newBackground.getBitmap(), customBackground, false);
					
				} else {
					if (bgPath != null) {
						
						// Load a pre-built image from assets
						InputStream bgImageInputStream = context.getAssets().open(bgPath);
						newBackground = AndroidBitmap.decodeStream(beatmup, bgImageInputStream);
						bgImageInputStream.close();
						
					} else { // generate constant color background
						
						// create an adequate bitmap
						newBackground = AndroidBitmap.createColorBitmap(beatmup, 8, 8);
						// An 8x8 bitmap is enough for a single-colour fill that is stretched over
						// the collage.
						newBackground.getBitmap().eraseColor(basicColor.getCode());
						
						// save the image to file to be cached
						bgPath = LoadPhotoTask.BACKGROUND_IMAGE;
						File bgImageFile = new File(context.getFilesDir(), bgPath);
						ImageExporter.saveToFile(newBackground.getBitmap(), bgImageFile, true);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// release background bitmap
			Bitmap old = collage.getBackground().getBitmap();
			collage.getBackground().setBitmap(newBackground);
			// Waits for running Beatmup tasks before recycling, so the old bitmap is not freed
			// while a render may still read it.
			beatmup.waitForTask(false);
			Bitmap.recycle(old);
			
			// xml
			collage.stateSaveBackgroundImage(bgPath);
		}
	}
}
