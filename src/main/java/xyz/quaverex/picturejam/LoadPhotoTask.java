/*
 * Places images that an ImageLoader has already loaded into collage photoslots on a background
 * thread, then reports the result to a callback on the UI thread. For each image, doInBackground
 * picks a slot, makes a local copy, converts the bitmap and inserts it under the rendering
 * manager's lock. It then records the photo in the collage state and redraws. Any failure clears
 * the success flag and shows a toast. getMappingFromExif turns the copy's EXIF orientation into
 * the slot's starting mapping.
 */
package xyz.quaverex.picturejam;

import Beatmup.Bitmap;
import Beatmup.Imaging.AndroidBitmap;
import Beatmup.Imaging.PixelFormat;

import android.app.Activity;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import xyz.quaverex.picturejam.Collage.Photoslot;
import xyz.quaverex.picturejam.IOControl.ImageLoader;

public class LoadPhotoTask extends AsyncTask<Void, Void, Void> {

  public interface PhotoLoadedCallback {
    void onPhotoLoadingFinished(boolean success);
  }

  public static final String BACKGROUND_IMAGE = "bg_image.jpg";
  /**
   * Prefix for local photo copies, followed by the slot id: slot 3 gives "pslot_img_3".
   */
  public static final String PHOTOSLOT_IMAGE = "pslot_img_";

  private final Activity activity;
  private final PhotoLoadedCallback callback;
  private final ImageLoader loader;
  private final RenderingManager renderingManager;
  private boolean success;


  public LoadPhotoTask(Activity activity, PhotoLoadedCallback callback, ImageLoader imgLoader, RenderingManager renderingManager) throws ImageLoader.BadLoaderStateException {
    this.callback = callback;
    this.activity = activity;
    loader = imgLoader;
    this.renderingManager = renderingManager;
    success = false;
  }

  /**
   * doInBackground runs off the UI thread, so toasts are posted to the UI thread through the
   * activity.
   */
  private void toast(final int stringId) {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        Toast.makeText(activity, activity.getString(stringId), Toast.LENGTH_SHORT).show();
      }
    });
  }

  @Override protected Void doInBackground(Void... params) {
    ArrayList<Photoslot> emptySlots = Static.getCollage().getEmptySlotsList();
    // At least one image is always tried, so a single image can replace the selected slot even
    // when no slot is empty. With 3 loaded images and 2 empty slots the limit is 2, and the third
    // image triggers the too-many toast after the loop.
    int photoNumLimit = Math.min(loader.getLoadedImageCount(), emptySlots.size());
    if (photoNumLimit == 0) photoNumLimit = 1;
    success = true;

    // Find the empty slot to start autoinsert with
    int emptySlotsOffset = 0;
    int selectedSlotId = 0;
    try {
      selectedSlotId = loader.getCallerParameter();
    } catch (ImageLoader.BadLoaderStateException ignored) {
      // keep the default slot id
    }
    // The offset makes automatic filling continue from the selected slot's position in the empty
    // list; a filled selected slot gives -1, so filling starts with the first empty slot.
    if (photoNumLimit > 1 && selectedSlotId < Static.getCollage().getSlotCount()) {
      emptySlotsOffset = -1;
      for (int i = 0; i < emptySlots.size(); i++) {
        if (emptySlots.get(i).getPhotoslotID() == selectedSlotId) {
          emptySlotsOffset = i;
          break;
        }
      }
    }

    for (int i = 0; i < photoNumLimit; i++) {

      Photoslot slot = null;
      // The first image goes to the selected slot whenever its id is in range, filled or not;
      // later images walk the empty list from the offset. With empty ids [2,5,7] and slot 5
      // selected, the offset is 1 and three images land in 5, 7 and 2. An out-of-range selection
      // sends the first image to the first empty slot. If no slot is found, the loop ends.
      if (i == 0 && selectedSlotId < Static.getCollage().getSlotCount()) {
        slot = Static.getCollage().getPhotoslot(selectedSlotId);
      } else if (emptySlots.size() > 0) {
        int id = (emptySlotsOffset + i) % emptySlots.size();
        slot = emptySlots.get(id);
      }
      if (slot == null) break;

      File res;
      AndroidBitmap bmp = null;

      try {
        // The copy is named after the slot so that its file name can be stored in the collage
        // state; if copying fails, this image is skipped.
        res = loader.makeLocalCopy(PHOTOSLOT_IMAGE + Integer.toString(slot.getPhotoslotID()), i);
      } catch (ImageLoader.BadLoaderStateException|IOException e) {
        e.printStackTrace();
        toast(R.string.img_load_fail_unknown);
        continue;
      }

      try {
        bmp = loader.getLoadedBitmap(i);
      } catch (ImageLoader.BadLoaderStateException e) {
        e.printStackTrace();
      }

      // A missing bitmap fails this image and deletes the copy just made, so no orphan file stays
      // behind.
      if (bmp == null) {
        success = false;
        toast(R.string.empty_image_got);
        if (res != null) res.delete();
        continue;
      }

      Bitmap converted;

      switch (loader.getError()) {
        case NO_ERROR:
          // JPEG data is cloned to a three-byte pixel format and other data to four bytes per
          // pixel.
          if (loader.isJpegImageGot(i)) {
              converted = bmp.clone(PixelFormat.TripleByte);
          } else {
              converted = bmp.clone(PixelFormat.QuadByte);
          }
          // The lock keeps rendering from seeing the slot halfway through insertion.
          renderingManager.lock();
          slot.insertPhoto(converted, getMappingFromExif(res), true);
          renderingManager.unlock();

          // Face alignment reads the original bitmap, so it is recycled only afterwards; the
          // converted clone is the one kept by the slot.
          slot.autoalignByFaceDetection(bmp);
          Bitmap.recycle(bmp);

          // The state records the copy's file name and the slot's transform before the redraw.
          Static.getCollage().stateAddPhotoToPhotoslot(slot, res.getName());
          Static.getCollage().stateSaveImageTransform(slot);
          renderingManager.draw(true);
          break;
        case OUT_OF_MEMORY:
          success = false;
          toast(R.string.img_load_fail_memory);
          break;
        case UNSUPPORTED_FORMAT:
          success = false;
          toast(R.string.img_load_fail_unsupported);
          break;
        default:
          success = false;
          toast(R.string.img_load_fail_unknown);
      }

    }

    // Loaded images beyond the limit were never placed, so they count as a failure.
    if (loader.getLoadedImageCount() > photoNumLimit) {
      success = false;
      toast(R.string.img_load_too_many);
    }

    // Runs after every image has been handled, whatever the outcome, and releases loader data and
    // pending GPU resources.
    loader.cleanUp();
    Static.getCollage().getContext().recycleGPUGarbage();
    return null;
  }


  /**
   * Runs on the UI thread after doInBackground and passes on the final flag.
   */
  @Override protected void onPostExecute(Void result) {
    if (callback != null) callback.onPhotoLoadingFinished(success);
  }


  /**
   * Returns a rotated mapping only for the 90, 180 and 270 degree orientations. A null file,
   * unreadable EXIF, a missing tag (read as 0) or any other orientation value, mirrored ones
   * included, gives plain FIT.
   */
  public static Photoslot.DefaultMapping getMappingFromExif(File f) {
    if (f != null) {
      try {
        ExifInterface ef = new ExifInterface(f.getCanonicalPath());
        int tag = ef.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        switch (tag) {
          case ExifInterface.ORIENTATION_ROTATE_90:
            return Photoslot.DefaultMapping.FIT_AND_ROTATE_90;
          case ExifInterface.ORIENTATION_ROTATE_180:
            return Photoslot.DefaultMapping.FIT_AND_ROTATE_180;
          case ExifInterface.ORIENTATION_ROTATE_270:
            return Photoslot.DefaultMapping.FIT_AND_ROTATE_270;
        }
      } catch (IOException ignored) {}
    }

    return Photoslot.DefaultMapping.FIT;
  }
}
