/*
 * Turns touch gestures on the collage view into changes to the scene. On the first pointer down,
 * the point is mapped into collage coordinates and the layer under it decides the mode. Empty
 * space or an empty slot gives navigation, which pans and zooms the whole preview layer. A slot
 * showing a photo or the camera preview gives alignment, which moves and zooms the image inside
 * that slot. Holding a loaded slot starts photo swapping, where a dragging preview follows the
 * finger. The base class turns pointer motion into an affine mapping, which goes through onGesture
 * and onRelease into applyGesture, and that method clamps the mapping according to the current
 * mode. The mode falls back to UNDEFINED after each release or cancel.
 */
package xyz.quaverex.picturejam;

import Beatmup.Bitmap;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Geometry.Point;
import Beatmup.Geometry.Rectangle;
import Beatmup.Rendering.Scene;
import Beatmup.Visual.AndroidGLDisplay;
import Beatmup.Visual.Animator;
import Beatmup.Visual.GestureListener;

import android.util.DisplayMetrics;

import java.io.File;

import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Photoslot;
import xyz.quaverex.picturejam.IOControl.CameraManager;

public class CollageViewSceneListener extends GestureListener {

	private static final float PAD_X = 0.01f, PAD_Y = 0.01f;
	/**
	 * Converted by computePointerTolerance into a fraction of the screen width.
	 */
	private static final float POINTER_TOLERANCE_INCH = 0.1f;

	/** A renderer object, resposible for current collage rendering on some GL views */
	private final RenderingManager renderingManager;
	/**
	 * Decides whether a tap starts or stops the camera or loads a photo, and gives the preview
	 * aspect during alignment.
	 */
	private final CameraManager cameraManager;
	/** A collage instance */
	private Collage collage;
	/** An Android view bound to the scene */
	private AndroidGLDisplay display;
	/** Top-level Android activity object wrapping the scene */
	private MainWorkActivity activity;
	/** Current GUI location mode on the screen; explains, what to do with user-defined gestures */
	private GestureMode mode;
	/** The minimum and maximum scale of visually adjusting mode */
	private float minNavigationScale, maxNavigationScale, collageAspectRatio;

	/** Layer under the pointer after tapping */
	private Scene.Layer pickedLayer;
	/**
	 * Slot picked at the first pointer down; it is the aligned slot and the source of a swap.
	 */
	private Photoslot initialSlot;
	/**
	 * Intermediate name for the three-step file rename when two slots exchange photos.
	 */
	private final String TEMP_FILENAME_TO_SWAP = "pslot_swapping";
	/**
	 * Point where the hold happened; the dragging preview and the swap gesture start here.
	 */
	private float holdX, holdY;

	/**
	 * Scratch mappings shared by several methods, each of which overwrites them.
	 */
	private AffineMapping tA, tB;


	/**
	 * Constructs a new scene manipulation helper object
	 *
	 * @param renderer			the renderer that controls the collage display
	 * @param cameraManager		the camera controlling object
	 * @param disp              An Android GLSurfaceView bound to the scene and capable of
	 *                          processing gestures
	 * @param a                 The top-level activity that wraps the view
	 */
	public CollageViewSceneListener(RenderingManager renderer, CameraManager cameraManager,
									AndroidGLDisplay disp, MainWorkActivity a) {
		// super must be called first, so the tolerance comes from a static helper.
		super(computePointerTolerance(a));

		this.renderingManager = renderer;
		this.cameraManager = cameraManager;
		this.display = disp;
		this.activity = a;
		display.setGestureListener(this);
		enableHoldEvent(Animator.getInstance());
		mode = GestureMode.UNDEFINED;
		// Zero means the minimum is not yet known; switchMode computes it once the display has a
		// width.
		this.minNavigationScale = 0;
		this.maxNavigationScale = 4;
		tA = new AffineMapping();
		tB = new AffineMapping();
	}


	/**
	 * Example: a display 1080 px wide at 432 dpi is 2.5 in wide, so 0.1 in gives a tolerance of
	 * 0.04 of the screen width.
	 */
	private static float computePointerTolerance(MainWorkActivity a) {
		DisplayMetrics metrics = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return POINTER_TOLERANCE_INCH / (metrics.widthPixels / metrics.xdpi);
	}


	/**
	 * Inverts the preview layer transform to map a screen point into collage scene coordinates;
	 * callers treat a null result as empty space.
	 */
	private Scene.Layer pickLayer(float x, float y) {
		renderingManager.getCollagePreviewLayer().getTransform(tA);
		tA.getInverse(tA);
		return collage.getScene().getLayer(tA.mapX(x, y), tA.mapY(x, y));
	}


	@Override
	protected void resolveGesture(AffineMapping target, float X1, float Y1, float X2, float Y2,
								  float newX1, float newY1, float newX2, float newY2) {
		// Gestures are ignored entirely while no collage exists.
		if (Static.hasCollage()) {
			Photoslot selectedPhotoslot = Static.getCollage().getSelectedPhotoslot();
			if (mode == GestureMode.ALIGNMENT && selectedPhotoslot != null) {
				selectedPhotoslot.getPhotoLayer().getTransform(tA);
				// Composes the photo layer mapping with the preview layer mapping and inverts the
				// result, so the pointers are expressed in the photo's own image coordinates.
				AffineMapping.compose(tA, renderingManager.getCollagePreviewLayer().getTransform(),
						tA);
				tA.getInverse(tA);
				float mapX = tA.mapX(X1, Y1);
				float mapY = tA.mapY(X1, Y1);
				X1 = mapX;
				Y1 = mapY;
				mapX = tA.mapX(newX1, newY1);
				mapY = tA.mapY(newX1, newY1);
				newX1 = mapX;
				newY1 = mapY;

				// The second pointer is NaN when only one finger is down.
				if (!Float.isNaN(X2) && !Float.isNaN(Y2)) {
					mapX = tA.mapX(X2, Y2);
					mapY = tA.mapY(X2, Y2);
					X2 = mapX;
					Y2 = mapY;
					mapX = tA.mapX(newX2, newY2);
					mapY = tA.mapY(newX2, newY2);
					newX2 = mapX;
					newY2 = mapY;
				}
			}

			super.resolveGesture(target, X1, Y1, X2, Y2, newX1, newY1, newX2, newY2);
		}
	}


	/**
	 * Apply a given gesture
	 *
	 * @param gestureMapping The proposed position and scale modification
	 * @return true when the method is still in gesture state, otherwise false.
	 */
	public boolean applyGesture(AffineMapping gestureMapping) {
		boolean finalize = false;
		float x, y, scale, h;
		Photoslot slot;
		switch (mode) {
			case NAVIGATION:
				// Drops rotation and shear and keeps a uniform scale; a mapping that stretches x
				// by 2 and y by 0.5 has determinant 1, so the scale is 1.
				scale = (float)Math.sqrt(gestureMapping.det());
				gestureMapping.a11 = gestureMapping.a22 = scale;
				gestureMapping.a21 = gestureMapping.a12 = 0.0f;

				// h is the view's height per unit width; the collage covers scale by
				// scale*collageAspectRatio in the same units.
				h = (float)display.getHeight() / display.getWidth();
				x = gestureMapping.x + scale - 1.0f;
				y = gestureMapping.y + scale * collageAspectRatio - h;

				// When the collage is wider than the view, gaps are removed. With scale 2 and x
				// 0.3, x becomes 0.3, which moves the left edge to 0; with x -1.5 the right edge
				// lands at 1. A narrower collage is centred instead: scale 0.8 ends at x 0.1,
				// giving a span from 0.1 to 0.9.
				if (scale > 1.02f)
					x = Math.min(0, x) + Math.max(0, gestureMapping.x);
				else
					x = gestureMapping.x + scale/2 - 0.5f;

				if (scale * collageAspectRatio > h + 0.02f)
					y = Math.min(0, y) + Math.max(0, gestureMapping.y);
				else
					y = gestureMapping.y + scale*collageAspectRatio/2 - h/2;

				gestureMapping.x -= x;
				gestureMapping.y -= y;
				renderingManager.getCollagePreviewLayer().setTransform(gestureMapping);
				break;
			case ALIGNMENT:
				slot = Static.getCollage().getSelectedPhotoslot();
				if (slot != null) {
					tA.assign(gestureMapping);
					tA.getInverse(tB);
					Point refPt = slot.getReferencePoint();
					// Maps the slot's reference point into image coordinates, where the image
					// spans 0..1 wide and 0..h high.
					x = tB.mapX(refPt.x, refPt.y);
					y = tB.mapY(refPt.x, refPt.y);

					// TODO: find a method that can make camera preview avoid this "if(...)" cases
					h = slot.isCameraPreview() ? (float)cameraManager.getPreviewHeight() / cameraManager.getPreviewWidth() :
							(float)slot.getPhotoLayer().getBitmap().getHeight() / slot.getPhotoLayer().getBitmap().getWidth();

					// x becomes how far the reference point lies outside the image, or 0 when it
					// is inside. Example: with no scaling and translation t, a point at 1.2 gives
					// 0.2, the new translation is t+0.2, and the point lands exactly on the image
					// edge.
					if (x > 1.0f)
						x -= 1.0f;
					else if (x > 0)
						x = 0;

					if (y > h)
						y -= h;
					else if (y > 0)
						y = 0;

					// A zero overshoot maps to the current translation, so an image that already
					// covers the point stays where it is.
					tA.setTranslation(tA.mapX(x, y), tA.mapY(x, y));
					slot.getPhotoLayer().setImageTransform(tA);
				}
				break;

			case PHOTO_SWAPPING:
				// The swap gesture starts as a pure translation, so the mapping's translation is
				// the pointer position.
				renderingManager.getPhotoDraggingPreview().setCenterPosition(gestureMapping.x, gestureMapping.y);
				break;
		}
		return !finalize;
	}


	public void switchMode(GestureMode newMode) {
		Photoslot slot;
		// The dragging preview is hidden whenever the listener leaves swapping mode.
		if (mode == GestureMode.PHOTO_SWAPPING) {
			renderingManager.getPhotoDraggingPreview().hide();
		}

		// Alignment and swapping are entered only when a slot is selected; otherwise the previous
		// mode stays.
		switch (newMode) {
			case NAVIGATION:
				// Computed once per collage by fitting the collage rectangle into the view's
				// aspect; setCollage resets it to zero.
				if (minNavigationScale == 0 && display.getWidth() > 0) {
					minNavigationScale = Rectangle.fit(1, collageAspectRatio,
						1.0f, (float)(display.getHeight()) / (float)(display.getWidth()));
				}
				mode = GestureMode.NAVIGATION;
				renderingManager.getCollagePreviewLayer().getTransform(tA);
				// Seeds the base gesture with the current preview transform and the allowed scale
				// range.
				setGesture(tA, minNavigationScale, maxNavigationScale);
				break;

			case ALIGNMENT:
				slot = collage.getSelectedPhotoslot();
				if (slot != null) {
					mode = GestureMode.ALIGNMENT;
					slot.getPhotoLayer().getImageTransform(tB);
					setGesture(tB, slot.getMinZoom(), slot.getMaxZoom());
				}
				break;

			case PHOTO_SWAPPING:
				initialSlot = collage.getSelectedPhotoslot();
				if (initialSlot != null) {
					mode = GestureMode.PHOTO_SWAPPING;
					Scene.ShapedBitmapLayer draggingPreview = renderingManager.getPhotoDraggingPreview();
					Bitmap bitmap = initialSlot.getPhotoLayer().getBitmap();
					draggingPreview.setBitmap(bitmap);
					// Mask height follows the bitmap's proportions; a 400x300 bitmap gives 0.75.
					AffineMapping mapping = new AffineMapping();
					mapping.a22 = (float)bitmap.getHeight() / bitmap.getWidth();
					draggingPreview.setMaskTransform(mapping);
					// Rotates by the difference, so the preview ends at the photo's orientation
					// whatever its previous angle was.
					draggingPreview.rotate(initialSlot.getPhotoLayer().getImageTransform().getOrientationDegrees() - draggingPreview.getOrientation());
					draggingPreview.setCenterPosition(holdX, holdY);
					draggingPreview.show();
					mapping.setIdentity();
					mapping.setTranslation(holdX, holdY);
					// Minimum and maximum scale are both 1, so only translation can change during
					// the drag.
					setGesture(mapping, 1, 1);
				}
				break;
		}
	}


	/**
	 * Inserts a new collage to operate with
	 * @param c New collage object, already added to the bound scene
	 */
	public void setCollage(Collage c) {
		this.collage = c;
		// Height over width, used by navigation clamping and the minimum scale.
		this.collageAspectRatio = (float)collage.getHeight() / collage.getWidth();
		this.minNavigationScale = 0;
		reset();
	}


	/**
	 * Sets the maximum zoom of the scene; If less than minimum, then it's adjusted to minimum
	 * @param val The value of zoom to set
	 */
	public void setMaxZoom(float val) {
		// Example: with a minimum of 0.6, a request of 0.5 sets 0.6. Before the first navigation
		// the minimum is still 0.
		maxNavigationScale = Math.max(this.minNavigationScale, val);
	}


	@Override
	public void onTap(float x, float y) {
		// Uses the layer picked at pointer down, not the tap coordinates.
		if (pickedLayer != null) {
			Photoslot slot = collage.selectPhotoslot(pickedLayer);
			if (slot != null) {
				// While the camera is active, tapping another slot moves the camera there and
				// tapping the preview slot stops it; otherwise the activity is asked for a photo.
				if (cameraManager.isPreviewActive()) {
					if (!slot.isCameraPreview()) {
						cameraManager.startCamera(slot);
					} else {
						cameraManager.stopCamera(slot);
					}
				} else {
					activity.loadPhotoToSlot(slot);
				}
			}
		}
	}


	@Override
	public void onHold(float x, float y) {
		// Only a slot with a loaded photo can be dragged, and only while the camera preview is
		// off.
		if (initialSlot != null && initialSlot.isPhotoLoaded() && !cameraManager.isPreviewActive()) {
			holdX = x;
			holdY = y;
			switchMode(GestureMode.PHOTO_SWAPPING);
		}
	}


	@Override
	public void onPointerDown(int pointerNumber, float x, float y) {

		// pickLayer needs a collage.
		if (collage == null)
			return;

		Scene.Layer layer = pickLayer(x, y);
		if (pointerNumber == 0) { // the first pointer pressed => pick layer, setup gesture to navigation mode if layer == null
			pickedLayer = layer;
			initialSlot = null;
			// initialSlot is assigned inside the condition, so it stays null for empty space.
			if (pickedLayer == null
					|| (initialSlot = collage.selectPhotoslot(pickedLayer)) == null
					|| !(initialSlot.isPhotoLoaded() || initialSlot.isCameraPreview())) {
				switchMode(GestureMode.NAVIGATION); // empty space is reached => navigation mode is started
			} else {
				switchMode(GestureMode.ALIGNMENT); // a photoslot is reached => alignment mode is started
			}
		} else if (pointerNumber == 1) { // the second pointer pressed:
			Photoslot slot;
			if (pickedLayer == null || !pickedLayer.equals(layer)
					|| (slot = collage.selectPhotoslot(pickedLayer)) == null
					|| !(slot.isPhotoLoaded() || slot.isCameraPreview())) {
				switchMode(GestureMode.NAVIGATION);
			} else
				switchMode(GestureMode.ALIGNMENT);
		} else {
			// Three or more pointers always navigate.
			switchMode(GestureMode.NAVIGATION);
		}
	}


	@Override
	public boolean onGesture(AffineMapping gestureMapping) {
		boolean result = applyGesture(gestureMapping);
		renderingManager.draw(mode == GestureMode.ALIGNMENT);
		return result;
	}


	@Override
	public void onRelease(AffineMapping gestureMapping) {
		// Applies the final mapping first so that the last movement is kept, then commits the
		// result for the mode.
		applyGesture(gestureMapping);
		Photoslot targetSlot;
		switch (mode) {
			case ALIGNMENT:
				collage.stateSaveImageTransform(initialSlot);
				break;
			case PHOTO_SWAPPING:
				// Waits for the collage context's task before changing any photo layers.
				collage.getContext().waitForTask(false);
				renderingManager.getPhotoDraggingPreview().hide();
				if (initialSlot == null) {
					break;
				}
				Scene.Layer targetLayer = pickLayer(gestureMapping.x, gestureMapping.y);
				// The rendering lock is held across all layer and state changes and released
				// before redrawing.
				renderingManager.lock();
				if (targetLayer != null && (targetSlot = collage.selectPhotoslot(targetLayer)) != null) {
					// Dropping a photo onto its own slot changes nothing.
					if (!initialSlot.equals(targetSlot) && initialSlot.isPhotoLoaded()) {
						if (targetSlot.isPhotoLoaded()) {
							String draggingFilename = collage.getUserPhotoFileName(initialSlot);
							String targetFilename = collage.getUserPhotoFileName(targetSlot);
                            initialSlot.swapPhotos(targetSlot);

							// Deleting the temporary file first frees its name. The renames then
							// go A to temp, B to A, and temp to B, so the stored files follow the
							// swapped photos.
							File temp = new File(activity.getFilesDir(), TEMP_FILENAME_TO_SWAP);
							temp.delete();
							File draggingFile = new File(activity.getFilesDir(), draggingFilename);
							File targetFile = new File(activity.getFilesDir(), targetFilename);

							draggingFile.renameTo(temp);
							targetFile.renameTo(draggingFile);
							temp.renameTo(targetFile);

							collage.stateSaveImageTransform(initialSlot);
							collage.stateSaveImageTransform(targetSlot);

						} else {
							// An empty target receives the photo: the file is recorded for the
							// target and the source slot's records are removed.
							collage.stateAddPhotoToPhotoslot(targetSlot, collage.getUserPhotoFileName(initialSlot));
							initialSlot.swapPhotos(targetSlot);
							collage.stateSaveImageTransform(targetSlot);
							collage.stateRemoveUserPhoto(initialSlot);
							collage.removeImageTransform(initialSlot);
						}
					}
				} else {
					// Dropping outside every slot removes the photo from its slot.
					initialSlot.swapPhotos(null);
					collage.stateRemoveUserPhoto(initialSlot);
				}
				renderingManager.unlock();
				break;
		}
		renderingManager.draw(mode != GestureMode.NAVIGATION);
		// Later gestures are ignored until the next pointer down picks a mode.
		mode = GestureMode.UNDEFINED;
	}


	@Override
	public void onCancel() {
		// Cancelling hides the preview without committing any change.
		renderingManager.getPhotoDraggingPreview().hide();
		mode = GestureMode.UNDEFINED;
	}


	private enum GestureMode {
		UNDEFINED, // default: suspend scene manipulation
		NAVIGATION, // visually adjusting mode
		ALIGNMENT, // photo manipulations mode
		/**
		 * Dragging a loaded photo onto another slot or off the collage.
		 */
		PHOTO_SWAPPING
	}
}
