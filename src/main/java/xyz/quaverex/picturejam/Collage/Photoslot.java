/*
 * Manages one photo slot of a collage: a photo layer that shows either a placeholder, a loaded
 * bitmap or a live camera feed, plus an optional background layer that subclasses create and
 * shape. Loading a photo fits it to the bounding box of the layer's mask and derives the allowed
 * zoom range from that fit scale. Camera preview saves the photo's transform and zoom range and
 * restores them when it stops. Slots can swap or move photos between each other, and a photo can
 * be placed automatically so that a detected face lands on the slot's reference point.
 */
package xyz.quaverex.picturejam.Collage;

import Beatmup.Bitmap;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Geometry.Point;
import Beatmup.Geometry.Rectangle;
import Beatmup.Imaging.AndroidBitmap;
import Beatmup.Imaging.Color;
import Beatmup.Rendering.Scene;

import android.graphics.PointF;
import android.media.FaceDetector;

import java.util.ArrayList;

import org.w3c.dom.Node;

public abstract class Photoslot {
	private final int photoslotID;

	/**
	 * Set only by insertPhoto and recycled here when replaced with recycleCurrent set or when the
	 * slot is cleared.
	 */
	private Bitmap originalPhoto;
	private Bitmap placeholder;
	protected Scene.CustomMaskedBitmapLayer photoLayer;
	protected Scene.CustomMaskedBitmapLayer background;
	/**
	 * Both are recomputed from the fit scale whenever a photo or camera preview is fitted.
	 */
	private float minZoom, maxZoom;
	private boolean photoLoaded = false;
	private boolean colorizable;
	/**
	 * Starts as a default AffineMapping and is applied each time the placeholder is inserted.
	 */
	private AffineMapping placeholderMapping;
	protected ArrayList<float[]> border;
	protected Photoslot maskSource;
	/**
	 * Target point for a detected face in autoalignByFaceDetection; it starts at the middle of the
	 * unit square and subclasses may move it.
	 */
	protected Point referencePoint;

	public static enum DefaultMapping {FIT, FIT_AND_ROTATE_90, FIT_AND_ROTATE_180, FIT_AND_ROTATE_270, KEEP}

	public static final float MIN_CONTOUR_STEP = 5;
	public static final float MIN_ZOOM_FACTOR = .5f;
	public static final float MAX_ZOOM_FACTOR = 4;

	protected Photoslot(int photoslotID, Node node, Bitmap placeholder) {
		this.photoslotID = photoslotID;
		this.border = new ArrayList<float[]>();
		colorizable = XML.getBooleanAttr(node, "colorizable", true);
		this.placeholder = placeholder;
		placeholderMapping = new AffineMapping();
		referencePoint = new Point(.5f, .5f);
	}

	public boolean isColorizable() {
		return colorizable;
	}

	public void colorize(Color color) {
		if (background != null)
			background.setModulationColor(color);
	}

	public float getMaxCornerRadius() {
		return 0;
	}

	public float getMaxBorderWidth() {
		return 0;
	}

	public float getMaxBorderSlope() {
		return 0;
	}

	public void roundCorners(float radius) {
	}

	public void setBorderWidth(float width) {
	}

	public void setBorderSlope(float width) {
	}

	public boolean isCornerRadiusAdjustable() {
		return getMaxCornerRadius() > 0;
	}

	public boolean isBorderWidthAdjustable() {
		return getMaxBorderWidth() > 0;
	}

	public boolean isBorderSlopeAdjustable() {
		// The slope counts as adjustable only above 2, not above 0 as with the other two limits.
		return getMaxBorderSlope() > 2;
	}
	
	public int getBorderComponentCount() {
		return border.size();
	}
	
	public float[] getBorderComponent(int index) {
		return border.get(index);
	}

	public void insertPlaceholder() {
		photoLayer.setImageSource(Scene.BitmapLayer.ImageSource.BITMAP);
		photoLayer.setBitmap(placeholder);
		if (placeholderMapping != null)
			photoLayer.setImageTransform(placeholderMapping);
		// The placeholder is not owned by the slot, so clearing the flag keeps later calls from
		// recycling it as a photo.
		photoLoaded = false;
	}

	public void insertPhoto(Bitmap photo, DefaultMapping defaultMapping, boolean recycleCurrent) {
		// The old photo is recycled only if one is actually loaded, so a placeholder bitmap is
		// never freed here.
		if (photoLoaded && recycleCurrent)
			Bitmap.recycle(originalPhoto);
		photoLayer.setImageSource(Scene.BitmapLayer.ImageSource.BITMAP);
		// Clearing the bitmap first detaches the old one from the layer before it is replaced.
		photoLayer.setBitmap(null);

		originalPhoto = photo;
		photoLayer.setBitmap(originalPhoto);
		photoLayer.setBackgroundColor(Color.TRANSPARENT_BLACK);
		photoLoaded = true;

		float aspectRatio = 1f * photo.getWidth() / photo.getHeight();
		AffineMapping mapping = fitImage(aspectRatio, defaultMapping);
		// With a fit scale of 0.6, the zoom range becomes 0.3 to 2.4.
		minZoom = mapping.getScale() * MIN_ZOOM_FACTOR;
		maxZoom = mapping.getScale() * MAX_ZOOM_FACTOR;
		// KEEP still fits to compute the zoom range but leaves the layer's current transform in
		// place.
		if (defaultMapping != DefaultMapping.KEEP)
			photoLayer.setImageTransform(mapping);
	}
	
	private AffineMapping storedMapping;
	private float storedMinZoom, storedMaxZoom;

	public void startCameraPreview(int pWidth, int pHeight, DefaultMapping defaultMapping) {
		// The photo's state is saved only on the first call, so a repeated start does not
		// overwrite it with the camera's own transform.
		if (photoLayer.getImageSource() != Scene.BitmapLayer.ImageSource.CAMERA) {
			storedMaxZoom = maxZoom;
			storedMinZoom = minZoom;
			storedMapping = photoLayer.getImageTransform();
		}
		float aspectRatio = (float)pWidth / pHeight;
		AffineMapping mapping = fitImage(aspectRatio, defaultMapping);
		minZoom = mapping.getScale() * MIN_ZOOM_FACTOR;
		maxZoom = mapping.getScale() * MAX_ZOOM_FACTOR;
		photoLayer.setImageTransform(mapping);
		photoLayer.setImageSource(Scene.BitmapLayer.ImageSource.CAMERA);
	}

	public void stopCameraPreview() {
		if (photoLayer.getImageSource() == Scene.BitmapLayer.ImageSource.CAMERA) {
			photoLayer.setImageSource(Scene.BitmapLayer.ImageSource.BITMAP);
			photoLayer.setImageTransform(storedMapping);
			minZoom = storedMinZoom;
			maxZoom = storedMaxZoom;
		}
	}

	public Scene.CustomMaskedBitmapLayer getPhotoLayer() {
		return photoLayer;
	}

	// use with caution!
	public Scene.CustomMaskedBitmapLayer getBackgroundLayer() {
		return background;
	}

	public void setMaskTransform(AffineMapping mapping) {
		photoLayer.setMaskTransform(mapping);
	}

	public abstract boolean hasMask();

	public abstract void assignMask(Photoslot other);
	
	public abstract void computeMask(Collage collage, Node node) throws XML.IncorrectXML;

	public boolean isPhotoLoaded() {
		return photoLoaded;
	}

	public boolean isCameraPreview() {
		return photoLayer.getImageSource() == Scene.BitmapLayer.ImageSource.CAMERA;
	}
	
	public int getPhotoslotID() {
		return photoslotID;
	}

	public float getMinZoom() {
		return minZoom;
	}
	
	public float getMaxZoom() {
		return maxZoom;
	}

	public AffineMapping getPlaceholderMapping() {
		return placeholderMapping;
	}

	protected boolean assignMappingWhenSwapping() {
		return false;
	}

	/**
	 * Each branch passes false for recycling because every bitmap stays in use by one of the two
	 * slots.
	 */
	public void swapPhotos(Photoslot photoslot) {
		// Swapping a slot with itself does nothing.
		if (equals(photoslot))
			return;
		if (photoslot == null) {
			Bitmap.recycle(originalPhoto);
			insertPlaceholder();
		} else {
			// The reference has to be taken before insertPhoto replaces this slot's bitmap, or the
			// other slot would get its own photo back.
			Bitmap buffer = photoLayer.getBitmap(); // keep a link
			if (photoLoaded && photoslot.isPhotoLoaded()) {
				// This transform is saved before insertPhoto changes it, so the other slot can
				// inherit it.
				AffineMapping thisBufferMapping = photoLayer.getImageTransform();
				insertPhoto(photoslot.photoLayer.getBitmap(),
						assignMappingWhenSwapping() ? DefaultMapping.KEEP : getClosestDefaultMapping(photoslot.photoLayer.getImageTransform()),
						false /* avoid re-cycling */);
				if (assignMappingWhenSwapping())
					photoLayer.setImageTransform(photoslot.photoLayer.getImageTransform());
				photoslot.insertPhoto(buffer,
						photoslot.assignMappingWhenSwapping() ? DefaultMapping.KEEP : getClosestDefaultMapping(thisBufferMapping),
						false /* avoid re-cycling */);
				if (photoslot.assignMappingWhenSwapping())
					photoslot.photoLayer.setImageTransform(thisBufferMapping);
			} else if (!photoLoaded && photoslot.isPhotoLoaded()) {
				insertPhoto(photoslot.photoLayer.getBitmap(),
						assignMappingWhenSwapping() ? DefaultMapping.KEEP : getClosestDefaultMapping(photoslot.photoLayer.getImageTransform()),
						false /* avoid re-cycling */);
				if (assignMappingWhenSwapping())
					photoLayer.setImageTransform(photoslot.photoLayer.getImageTransform());
				photoslot.insertPlaceholder();
				// The photo now belongs to this slot, so the other slot must not recycle it.
				photoslot.originalPhoto = null;
			} else if (photoLoaded)
				photoslot.swapPhotos(this);
		}
	}

	public void recycleBitmaps() {
		// The bitmaps are detached from the layers before they are recycled; the placeholder
		// reference is dropped but not recycled.
		photoLayer.setBitmap(null);
		Bitmap buffer = background.getBitmap();
		background.setBitmap(null);
		Bitmap.recycle(buffer);
		Bitmap.recycle(originalPhoto);
		originalPhoto = null;
		placeholder = null;
	}

	public Point getReferencePoint() {
		return referencePoint;
	}

	public static DefaultMapping getClosestDefaultMapping(AffineMapping imageTransform) {
		// The orientation is turned into a whole number of quarter turns, offset by three and
		// taken modulo 4. For example, 90 degrees gives (1 + 3) % 4 = 0, so FIT; a negative
		// remainder also falls to FIT.
		switch (Math.round(imageTransform.getOrientationDegrees() / 90 + 3) % 4) {
			case 1: return DefaultMapping.FIT_AND_ROTATE_90;
			case 2: return DefaultMapping.FIT_AND_ROTATE_180;
			case 3: return DefaultMapping.FIT_AND_ROTATE_270;
			default: return DefaultMapping.FIT;
		}
	}

	/**
	 * The image is modelled with width 1 and height 1 / aspectRatio, so its centre is (0.5,
	 * center). It is moved so that this centre lands on the centre of the mask's bounding box,
	 * optionally rotated about that centre, and then scaled so that it covers the box.
	 */
	public AffineMapping fitImage(float aspectRatio, DefaultMapping defaultMapping) {
		final float center = 0.5f / aspectRatio;
		final Rectangle bobox = photoLayer.getMaskTransform().getAxesBoundingBox();
		boolean flipWidthHeight = false;
		AffineMapping mapping = new AffineMapping();
		mapping.x = bobox.getCenterX() - .5f;
		mapping.y = bobox.getCenterY() - center;

		switch (defaultMapping) {
			case FIT_AND_ROTATE_90:
				mapping.rotateAround(.5f, center, 90);
				flipWidthHeight = true;
				break;
			case FIT_AND_ROTATE_180:
				mapping.rotateAround(.5f, center, 180);
				break;
			case FIT_AND_ROTATE_270:
				mapping.rotateAround(.5f, center, 270);
				flipWidthHeight = true;
				break;
		}
		// A quarter turn swaps the image's sides, so it is scaled by the aspect ratio and the
		// ratio is inverted for the cover test below.
		if (flipWidthHeight) {
			mapping.scaleAround(.5f, center, aspectRatio);
			aspectRatio = 1 / aspectRatio;
		}
		// With aspect ratio 2 and a 0.5 by 0.5 box, 2 < 1 is false, so the scale is 0.5 * 2 = 1.
		// The image becomes 1 wide and 0.5 tall, filling the box's height and cropping the sides.
		if (aspectRatio < bobox.getWidth() / bobox.getHeight())
			mapping.scaleAround(.5f, center, bobox.getWidth());
		else
			mapping.scaleAround(.5f, center, bobox.getHeight() * aspectRatio);
		return mapping;
	}


	/** Returns false if no faces were found or if auto-alignment produces undesired effect */
	public boolean autoalignByFaceDetection(AndroidBitmap sourceImage) {
		if (!photoLoaded) 
			return false;
		// Android's FaceDetector works only on RGB_565 bitmaps, hence the copy in that format.
		android.graphics.Bitmap bitmap = sourceImage.getBitmap().copy(android.graphics.Bitmap.Config.RGB_565, false);

		// downscaling the source image if it's too large
		int MAX_DIM = 1024;
		// The image is halved repeatedly only while both sides stay above the limit. For example,
		// 4000x3000 goes to 2000x1500 and then to 1000x750.
		if (bitmap.getWidth() > MAX_DIM && bitmap.getHeight() > MAX_DIM) {
			int downscaleCoefficient = 2;
			while (bitmap.getWidth() / downscaleCoefficient > MAX_DIM && bitmap.getHeight() / downscaleCoefficient > MAX_DIM)
				downscaleCoefficient *= 2;
			android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/ downscaleCoefficient, bitmap.getHeight() / downscaleCoefficient, true);
			bitmap.recycle();
			bitmap = scaled;
		}

		//detecting the face
		FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 1);
		FaceDetector.Face[] detectedFaces = new FaceDetector.Face[1];
		int numDetectedFaces = 0;
		try {
			// Any exception from detection leaves the count at 0, which is handled as "no face".
			numDetectedFaces = faceDetector.findFaces(bitmap, detectedFaces);
		} catch (Exception e) {
		}
		bitmap.recycle();
		if (numDetectedFaces == 0)
			return false;
		// the detected face is not reliable enough
		if (detectedFaces[0].confidence() < .5f)
			return false;

		// check that the face is not at the picture's edge
		PointF midPoint = new PointF(0, 0);
		detectedFaces[0].getMidPoint(midPoint);
		// Both coordinates are divided by the width, matching a frame that is 1 wide and
		// height/width tall, which is also used for the corners below.
		midPoint.x /= bitmap.getWidth();
		midPoint.y /= bitmap.getWidth();
		if (midPoint.x <= 0.01 || midPoint.x >= 0.99 || midPoint.y <= 0.01 || midPoint.y >= 0.99) {
			return false;
		}
		float relDistanceBetweenEyes = detectedFaces[0].eyesDistance() / (float) bitmap.getWidth();
		// target eyes distance is 25% of the frame width
		final float TARGET_EYES_DIST = .25f;
		// if a face is detected but it's too small or too large, abort auto-aligning
		if (relDistanceBetweenEyes <= 0.01 || relDistanceBetweenEyes >= 0.99) {
			return false;
		}
		final float MAX_SCALING = 3;
		// The zoom is clamped to the range 1 to 3. For example, an eye distance of 0.1 of the
		// width gives 0.25 / 0.1 = 2.5.
		float requiredZoom = Math.min(Math.max(1f, TARGET_EYES_DIST / relDistanceBetweenEyes), MAX_SCALING);
		Rectangle maskbox = photoLayer.getMaskTransform().getAxesBoundingBox();
		AffineMapping desiredMapping = new AffineMapping();
		// Scaling about the face midpoint keeps the face fixed; the translation then moves it onto
		// the reference point.
		desiredMapping.scaleAround(midPoint.x, midPoint.y, maskbox.getWidth() * requiredZoom);
		desiredMapping.translate(referencePoint.x - midPoint.x, referencePoint.y - midPoint.y);

		// translating the image so that no part of the mask is out of it's bounds
		float aspectRatio = (float) bitmap.getHeight() / bitmap.getWidth();
		float dx1 = 0, dx2 = 0;
		float dy1 = 0, dy2 = 0;
		float imageLeft = desiredMapping.mapX(0, 0);
		float imageTop = desiredMapping.mapY(0, 0);
		float imageRight = desiredMapping.mapX(1, aspectRatio);
		float imageBottom = desiredMapping.mapY(1, aspectRatio);
		// A positive gap between an image edge and the matching mask edge becomes a shift that
		// closes it, so the image covers the mask's bounding box wherever that is possible.
		dx1 = -Math.max(imageLeft - maskbox.x1, 0);
		dy1 = -Math.max(imageTop - maskbox.y1, 0);
		dx2 = -Math.min(imageRight - maskbox.x2, 0);
		dy2 = -Math.min(imageBottom - maskbox.y2, 0);
		desiredMapping.translate(dx1 + dx2, dy1 + dy2);
		photoLayer.setImageTransform(desiredMapping);

		return true;
	}
}
