/*
 * Builds a collage photo slot whose shape is a region mask grown from XML seed points over an
 * image, rather than a rectangle. The constructor adds a phantom background layer and a masked
 * photo layer to the scene; computeMask must run afterwards to set the mask, its transform and the
 * border outlines. The centre of the border's bounding box, kept in mask-crop coordinates, is
 * mapped through the mask transform to give the reference point, and setMaskTransform and
 * assignMask keep that point in step. A slot whose background layer has no bitmap counts as fixed.
 */
package xyz.quaverex.picturejam.Collage;

import Beatmup.Bitmap;
import Beatmup.Context;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Geometry.Point;
import Beatmup.Geometry.Rectangle;
import Beatmup.Imaging.PixelFormat;
import Beatmup.Imaging.RegionMask;
import Beatmup.Rendering.Scene;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A photo slot that can have an arbitrary linear border, as opposed
 * to rectangular.
 */

public class MaskedPhotoslot
extends Photoslot {

	private Scene.MaskedBitmapLayer maskedBitmapLayer;
	private Point maskBorderCenter;

	/**
	 * Creates a photo slot
	 * @param index 0-based number
	 * @param scene the scene where the slot will be placed
	 * @param xml the XML node for pre-loading properties from, or <code>null</code> if this isn't pre-made
	 * @param placeholderBitmap the bitmap shown while the slot is empty
	 */
	protected MaskedPhotoslot(int index, Scene scene, Node xml, Bitmap placeholderBitmap) {
		super(index, xml, placeholderBitmap);

		background = scene.createNewMaskedBitmapLayer();
		background.setName("Photoslot background #" + Integer.toString(index));
		background.setPhantom(true);

		Scene.MaskedBitmapLayer photoLayer = scene.createNewMaskedBitmapLayer();
		this.photoLayer = photoLayer;
		// The same layer is kept under its masked type so that mask calls need no cast; the
		// inherited photoLayer holds the same object.
		this.maskedBitmapLayer = photoLayer;
		photoLayer.setName("Photoslot #" + Integer.toString(index));
		insertPlaceholder();
	}

	public boolean isFixed() {
		return background.getBitmap() == null;
	}

	@Override
	public boolean hasMask() {
		return maskedBitmapLayer.getMask() != null;
	}

	@Override
	public void assignMask(Photoslot other) {
		MaskedPhotoslot maskedOther = (MaskedPhotoslot) other;
		// The centre and reference point are copied into new Points so the two slots do not share
		// mutable points.
		maskedOther.maskBorderCenter = new Point(this.maskBorderCenter);
		other.referencePoint = new Point(this.referencePoint);

		Scene.MaskedBitmapLayer otherPhotoLayer = (Scene.MaskedBitmapLayer)other.getPhotoLayer();
		otherPhotoLayer.setMask(maskedBitmapLayer.getMask());
		otherPhotoLayer.setMaskTransform(maskedBitmapLayer.getMaskTransform());
	}

	@Override
	public void computeMask(Collage collage, Node xml) throws XML.IncorrectXML {

		// find a suitable mask source image
		Bitmap maskSource;
		// With its own background bitmap, the slot is masked from that image; otherwise the
		// collage-wide mask bitmap is used and the background transform is reset to identity.
		if (background.getBitmap() != null) maskSource = background.getBitmap();
		else {
			maskSource = collage.getMaskBitmap();
			background.setTransform(new AffineMapping());
		}

		// Read the XML for mask properties
		RegionMask.BorderMorphology morpho =
				RegionMask.BorderMorphology.valueOf(
						XML.getAttr(xml, "postprocessing", RegionMask.BorderMorphology.NONE.toString()).toUpperCase());
		float tolerance = XML.getFloatAttr(xml, "tolerance", 0f);
		float hold = XML.getFloatAttr(xml, "hold", 0f);
		float release = XML.getFloatAttr(xml, "release", 0f);

		// Create the mask
		Context beatmup = collage.getContext();
		RegionMask masker = new RegionMask(beatmup);
		PixelFormat maskFormat;
		// Bits per mask pixel default to 2; any value other than 1, 2 or 4 rejects the XML.
		switch (XML.getIntAttr(xml, "bpp", 2)) {
			case 1: maskFormat = PixelFormat.BinaryMask; break;
			case 2: maskFormat = PixelFormat.QuaternaryMask; break;
			case 4: maskFormat = PixelFormat.HexMask; break;
			default: throw new XML.IncorrectXML("Unsupported bits per pixel value", xml);
		}
		Bitmap maskBitmap = new Bitmap(beatmup, maskSource.getWidth(), maskSource.getHeight(), maskFormat);
		// The mask is cleared before the masker writes to it, so pixels it does not mark stay
		// zero.
		maskBitmap.zero();

		// Load seeds from XML
		ArrayList<android.graphics.Point> seeds = new ArrayList<android.graphics.Point>();
		NodeList nl = xml.getChildNodes();
		for (int j = 0; j < nl.getLength(); j++) {
			Node n = nl.item(j);
			if (XML.is(n, "seed")) {
				seeds.add(new android.graphics.Point(XML.getIntAttr(n, "x", 0), XML.getIntAttr(n, "y", 0)));
			}
		}
		// At least one seed child is required.
		if (seeds.size() == 0) throw new XML.IncorrectXML("No mask seeds found", xml);

		masker.setInput(maskSource);
		masker.setOutput(maskBitmap);
		masker.setSeeds(seeds);
		masker.setMaskPos(XML.getIntAttr(xml, "x", 0), XML.getIntAttr(xml, "y", 0));
		masker.setTolerance(tolerance);
		masker.setBorderPostprocessing(morpho, hold, release);
		masker.setComputeContours(true);
		masker.execute();

		int fullMaskWidth = maskBitmap.getWidth();
		Rectangle maskCrop = new Rectangle();
		Bitmap croppedMaskBitmap = masker.optimizeMask(maskCrop);
		maskedBitmapLayer.setMask(croppedMaskBitmap);
		AffineMapping maskMapping = new AffineMapping(maskCrop);

		// A fixed slot maps its image and placeholder onto the square that squarizeMax builds from
		// the crop.
		if (isFixed()) {
			AffineMapping mapping = new AffineMapping(maskCrop.squarizeMax());
			maskedBitmapLayer.setImageTransform(mapping);
			getPlaceholderMapping().assign(mapping);
		}

		maskedBitmapLayer.setMaskTransform(maskMapping);
		// The full-size mask is freed once the cropped copy is set; its width was saved earlier
		// for scaling the contour points below.
		Bitmap.recycle(maskBitmap);

		// Process the border
		
		Rectangle borderBoundingBox = new Rectangle(0.5f, 0.5f, 0);
		
		int contourCount = masker.getContourCount();
		for (int i = 0; i < contourCount; i++) {
			
			int[] ixy = masker.getContour(i, 5);
			// If a contour gives fewer than 16 ints (8 points) with argument 5, it is fetched
			// again with 2.5.
			if (ixy.length < 16) ixy = masker.getContour(i, 2.5f);
			
			float[] xy = new float[ixy.length];
			
			for (int k = 0; k < xy.length; k += 2) {
				
				// Both coordinates are divided by the full mask width, so y is in width units. For
				// example, with width 400, point (200,100) becomes (0.5, 0.25); with a crop x1 of
				// 0.25 and width 0.5, cropX is then 0.5.
				xy[k] = (float)ixy[k] / fullMaskWidth;
				xy[k+1] = (float)ixy[k+1] / fullMaskWidth;
				
				float cropX = (xy[k] - maskCrop.x1) / maskCrop.getWidth();
				float cropY = (xy[k+1] - maskCrop.y1) / maskCrop.getHeight();
				
				// The first point of the first contour replaces the default box at (0.5, 0.5);
				// every later point expands it.
				if (k == 0 && i == 0) {
					borderBoundingBox = new Rectangle(cropX, cropY, 0);
				} else {
					borderBoundingBox.expandTo(cropX, cropY);
				}
			}
			
			// Border keeps full-mask coordinates, not the crop-relative ones used for the box.
			border.add(xy);
		}
		
		maskBorderCenter = new Point(borderBoundingBox.getCenterX(), borderBoundingBox.getCenterY());
		referencePoint = photoLayer.getMaskTransform().map(maskBorderCenter);
	}

	@Override
	public boolean isColorizable() {
		// Fixed slots are never colorized, whatever the superclass allows.
		return super.isColorizable() && !isFixed();
	}

	@Override
	public boolean isCornerRadiusAdjustable() {
		return false;
	}

	@Override
	public void setMaskTransform(AffineMapping transform) {
		super.setMaskTransform(transform);
		// Before computeMask has run, the centre is null and the reference point is left
		// unchanged.
		if (maskBorderCenter != null) referencePoint = transform.map(maskBorderCenter);
	}

	@Override
	public void recycleBitmaps() {
		super.recycleBitmaps();
		Bitmap mask = maskedBitmapLayer.getMask();
		Bitmap.recycle(mask);
	}
}
