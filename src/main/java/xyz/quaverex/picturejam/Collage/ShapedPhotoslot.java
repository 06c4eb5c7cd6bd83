/*
 * Gives a photo slot whose shape is drawn by shaped bitmap layers: the photo layer has a corner
 * radius, a border width and an edge slope, and a hidden background layer becomes a coloured
 * border when a border colour is given. computeMask reads these settings from collage XML. In
 * const-border mode it also enlarges the photo's base transform, so that later border widths on
 * inner sides shift the photo by half the width while outer sides stay fixed. The setters clamp
 * their values to the limits read from XML, and assignMask copies one slot's shape onto another.
 */
package xyz.quaverex.picturejam.Collage;

import Beatmup.Bitmap;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Geometry.Point;
import Beatmup.Imaging.AndroidBitmap;
import Beatmup.Imaging.Color;
import Beatmup.Rendering.Scene;

import org.w3c.dom.Node;

public class ShapedPhotoslot extends Photoslot {

	private static final float DEFAULT_MAX_CORNER_RADIUS = 100;
	private static final float DEFAULT_MAX_BORDER_WIDTH = 0;
	private static final float DEFAULT_MAX_BORDER_SLOPE = 3;

	private Scene.ShapedBitmapLayer shapedPhotoLayer;
	private Scene.ShapedBitmapLayer shapedBackgroundLayer;
	private float borderWidth, borderSlope;
	private float maxCornerRadius, currentMaxCornerRadius, maxBorderWidth, maxBorderSlope;
	private AndroidBitmap backgroundImage;

	/**
	 * The background bitmap is a tiny white image that is stretched and tinted by the modulation
	 * colour.
	 */
	private static final int BACKGROUND_BITMAP_SIZE = 4;
	/**
	 * Also extended by the const-border threshold on each side, half a threshold on inner sides
	 * and a full threshold on collage edges.
	 */
	private AffineMapping cbmBaseMapping; // transform applied to the underlying photo to fit a const-bordered slot
	private AffineMapping cbmMaskInverse; // inverse of the mask transform; composing cbmBaseMapping and cbmMaskInverse gives the photo transform of a const-bordered slot
	/**
	 * Collage width in pixels, used to turn pixel border widths into collage-relative units.
	 */
	private float cbmWidth;
	private boolean cbmLeft, cbmTop, cbmRight, cbmBottom; // whether the corresponding slot side lies inside the collage rather than on its edge

	 protected ShapedPhotoslot(int photoslotID, Scene scene, Node source, Bitmap placeholder) throws XML.IncorrectXML {
		super(photoslotID, source, placeholder);

		shapedBackgroundLayer = scene.createNewShapedBitmapLayer();
		background = shapedBackgroundLayer;
		// The background stays hidden until computeMask finds a border-color attribute.
		shapedBackgroundLayer.setPhantom(true);
		shapedBackgroundLayer.setName("Slot #" + Integer.toString(photoslotID) + " background");
		shapedBackgroundLayer.hide();
		shapedBackgroundLayer.setInPixels(true);
		shapedBackgroundLayer.setBorderWidth(0);

		shapedPhotoLayer = scene.createNewShapedBitmapLayer();
		photoLayer = shapedPhotoLayer;
		shapedPhotoLayer.setName("Slot #" + Integer.toString(photoslotID) + " photo layer");
		shapedPhotoLayer.setInPixels(true);

		maxCornerRadius = XML.getFloatAttr(source, "max-corner-radius", DEFAULT_MAX_CORNER_RADIUS);
		maxBorderWidth = XML.getFloatAttr(source, "max-border-width", DEFAULT_MAX_BORDER_WIDTH);
		maxBorderSlope = XML.getFloatAttr(source, "max-border-slope", DEFAULT_MAX_BORDER_SLOPE);
		currentMaxCornerRadius = maxCornerRadius;

		// This runs only after photoLayer is assigned above, since the base constructor runs
		// before that layer exists.
		insertPlaceholder();

		// setting defaults
		borderSlope = 0;
	}

	@Override
	public boolean hasMask() {
		return true;
	}

	@Override
	public void assignMask(Photoslot other) {
		// The other slot must be a ShapedPhotoslot, or the casts below throw.
		other.referencePoint = new Point(referencePoint);
		final Scene.ShapedBitmapLayer otherShapedPhotoLayer = ((ShapedPhotoslot)other).shapedPhotoLayer;
		final Scene.ShapedBitmapLayer otherShapedBackgroundLayer = ((ShapedPhotoslot)other).shapedBackgroundLayer;
		otherShapedPhotoLayer.setShape(shapedPhotoLayer.getShape());
		otherShapedPhotoLayer.setCornerRadius(shapedPhotoLayer.getCornerRadius());
		otherShapedPhotoLayer.setBorderWidth(shapedPhotoLayer.getBorderWidth());
		otherShapedPhotoLayer.setSlopeWidth(shapedPhotoLayer.getSlopeWidth());
		otherShapedPhotoLayer.setMaskTransform(shapedPhotoLayer.getMaskTransform());
		if (this.backgroundImage == null) {
			otherShapedBackgroundLayer.hide();
			otherShapedBackgroundLayer.setBitmap(null);
			((ShapedPhotoslot)other).backgroundImage = null;
		} else {
			AndroidBitmap backgroundImage =  ((ShapedPhotoslot)other).backgroundImage = this.backgroundImage.clone();
			otherShapedBackgroundLayer.show();
			otherShapedBackgroundLayer.setBitmap(backgroundImage);
			otherShapedBackgroundLayer.setModulationColor(shapedBackgroundLayer.getModulationColor());
			otherShapedBackgroundLayer.setShape(shapedBackgroundLayer.getShape());
			otherShapedBackgroundLayer.setCornerRadius(shapedBackgroundLayer.getCornerRadius());
			otherShapedBackgroundLayer.setSlopeWidth(shapedBackgroundLayer.getSlopeWidth());
			otherShapedBackgroundLayer.setMaskTransform(shapedBackgroundLayer.getMaskTransform());
			otherShapedBackgroundLayer.setImageTransform(shapedBackgroundLayer.getImageTransform());
		}
	}

	@Override
	public void computeMask(Collage collage, Node source) throws XML.IncorrectXML {
		// parse inner edge blur
		float innerWidth = collage.parseSize(XML.getAttr(source, "inner-width", Float.toString(DEFAULT_MAX_BORDER_SLOPE)));
		shapedPhotoLayer.setSlopeWidth(innerWidth);
		// parse border width
		float borderWidth = collage.parseSize(XML.getAttr(source, "border-width", Float.toString(DEFAULT_MAX_BORDER_WIDTH)));
		shapedPhotoLayer.setBorderWidth(borderWidth);
		// The photo's corner radius may not exceed the slot's maximum minus the border, so the
		// outer outline stays within maxCornerRadius.
		currentMaxCornerRadius = maxCornerRadius - borderWidth;
		// parse corner radius
		float cornerRadius = collage.parseSize(XML.getAttr(source, "corner-radius", "0"));
		shapedPhotoLayer.setCornerRadius(cornerRadius);
		// parse background
		if (XML.hasAttr(source, "border-color")) {
			shapedBackgroundLayer.show();
			backgroundImage = AndroidBitmap.createColorBitmap(collage.getContext(), BACKGROUND_BITMAP_SIZE, BACKGROUND_BITMAP_SIZE);
			backgroundImage.getBitmap().eraseColor(android.graphics.Color.WHITE);
			shapedBackgroundLayer.setBitmap(backgroundImage);
			shapedBackgroundLayer.setModulationColor(Color.parseString(XML.getAttr(source, "border-color", "FFffFF")));
			if (cornerRadius > 0)
				shapedBackgroundLayer.setCornerRadius(cornerRadius + borderWidth);

			float outerWidth = collage.parseSize(XML.getAttr(source, "outer-width", "0"));
			shapedBackgroundLayer.setSlopeWidth(outerWidth);
		}
		// Records the slot outline as the four corners of the unit square mapped through the mask
		// transform, as a flat x,y array.
		border.add(shapedPhotoLayer.getMaskTransform().mapPoints(new float[]{0, 0, 1, 0, 1, 1, 0, 1}));


		// parse const-border
		float cbmThreshPix = collage.parseSize(XML.getAttr(source, "const-border", "-1"));
		// Const-border mode is used only when a threshold is given and there is no coloured
		// background.
		if (cbmThreshPix >= 0 && !shapedBackgroundLayer.getVisibility()) {
			float cbmThresh = cbmThreshPix / collage.getWidth();
			cbmWidth = collage.getWidth();
			cbmBaseMapping = shapedPhotoLayer.getTransform().compose(shapedPhotoLayer.getMaskTransform());
			Point p1 = cbmBaseMapping.map(0, 0);
			Point p2 = cbmBaseMapping.map(1, 1);
			final float EPS = 1f / collage.getWidth();
			// A side counts as inner when it lies more than the threshold plus one pixel away from
			// the collage edge.
			cbmLeft = p1.x > cbmThresh + EPS;
			cbmTop = p1.y > cbmThresh + EPS;
			cbmRight = p2.x < 1 - cbmThresh - EPS;
			cbmBottom = p2.y < 1 - cbmThresh - EPS;
			cbmBaseMapping.translate(cbmLeft ? -cbmThresh/ 2 : -cbmThresh, cbmTop ? -cbmThresh / 2 : -cbmThresh);
			// Dividing by the current scale turns each added length into a scale factor. For
			// example, with a threshold of 0.02 and both horizontal sides inner, the width grows
			// by (0.5 + 0.5) * 0.02.
			cbmBaseMapping.scaleAround(0, 0, 1 + ((cbmLeft ? 0.5f : 1) + (cbmRight ? 0.5f : 1)) * cbmThresh / cbmBaseMapping.a11, ((cbmTop ? 0.5f : 1) + (cbmBottom ? 0.5f : 1)) * cbmThresh / cbmBaseMapping.a22 + 1);
			// The limits grow by the threshold times the smaller count of inner sides, taken over
			// the vertical and horizontal pairs. With all four sides inner, that adds 2 *
			// cbmThreshPix.
			float addLim = cbmThreshPix * Math.min((cbmTop ? 1 : 0) + (cbmBottom ? 1 : 0), (cbmLeft ? 1 : 0) + (cbmRight ? 1 : 0));
			if (maxCornerRadius > cbmThreshPix)
				maxCornerRadius += addLim;
			if (maxBorderSlope > cbmThreshPix)
				maxBorderSlope += addLim;
			cbmMaskInverse = shapedPhotoLayer.getMaskTransform().getInverse();
			// Applies the initial border through the same path the user control uses, still
			// clamped to maxBorderWidth.
			setBorderWidth(cbmThreshPix);
		}
	}

	@Override
	public boolean isColorizable() {
		return super.isColorizable() && shapedPhotoLayer.getBorderWidth() >= 0;
	}

	@Override
	public void roundCorners(float cornerRadius) {
		float truncRadius = Math.min(currentMaxCornerRadius, cornerRadius);
		shapedPhotoLayer.setCornerRadius(truncRadius);
		shapedBackgroundLayer.setCornerRadius(shapedPhotoLayer.getBorderWidth() + truncRadius);
	}

	@Override
	public void setBorderWidth(float width) {
		// The width is clamped to the range 0 to maxBorderWidth.
		borderWidth = Math.min(Math.max(0, width), maxBorderWidth);
		shapedPhotoLayer.setBorderWidth(borderWidth);
		// The photo radius is derived from the background radius, so the outer rounded outline
		// stays the same as the border changes.
		shapedPhotoLayer.setCornerRadius(shapedBackgroundLayer.getCornerRadius() - borderWidth);
		currentMaxCornerRadius = maxCornerRadius - borderWidth;
		if (cbmLeft || cbmRight || cbmTop || cbmBottom) {
			// The stretch starts each time from a copy of the base mapping, so repeated calls do
			// not add up.
			AffineMapping mapping = new AffineMapping(cbmBaseMapping);
			float b = borderWidth / cbmWidth;
			mapping.translate(cbmLeft ? -b/ 2 : 0, cbmTop ? -b / 2 : 0);
			mapping.scaleAround(0, 0, 1 + ((cbmLeft ? 0.5f : 0) + (cbmRight ? 0.5f : 0)) * b / cbmBaseMapping.a11, ((cbmTop ? 0.5f : 0) + (cbmBottom ? 0.5f: 0)) * b / cbmBaseMapping.a22 + 1);
			shapedPhotoLayer.setTransform(mapping.compose(cbmMaskInverse));
			// The edge slope is kept at no less than the border width, capped at 3 pixels.
			shapedPhotoLayer.setSlopeWidth(Math.max(borderSlope, Math.min(3, borderWidth)));
		}
	}

	@Override
	public void setBorderSlope(float slope) {
		borderSlope = Math.min(slope, maxBorderSlope);
		shapedPhotoLayer.setSlopeWidth(Math.max(borderSlope, Math.min(3, borderWidth)));
	}

	@Override
	public float getMaxCornerRadius() {
		return maxCornerRadius;
	}

	@Override
	public float getMaxBorderWidth() {
		return maxBorderWidth;
	}

	@Override
	public float getMaxBorderSlope() {
		return maxBorderSlope;
	}

	@Override
	public void setMaskTransform(AffineMapping mapping) {
		super.setMaskTransform(mapping);
		shapedBackgroundLayer.setMaskTransform(mapping);
		// The background uses the mask as its image transform too, so its stretched bitmap fills
		// the slot exactly.
		shapedBackgroundLayer.setImageTransform(mapping);
		// The reference point for face alignment becomes the centre of the mask.
		referencePoint = mapping.map(0.5f, 0.5f);
	}

	@Override
	public void insertPlaceholder() {
		super.insertPlaceholder();
		// Gives the placeholder a white background inside the shape.
		photoLayer.setBackgroundColor(Color.WHITE);
	}

	@Override
	protected boolean assignMappingWhenSwapping() {
		// Returning true makes a swapped photo keep its exact transform instead of being refitted.
		return true;
	}

}
