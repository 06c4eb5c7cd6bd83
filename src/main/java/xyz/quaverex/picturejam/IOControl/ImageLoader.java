/*
 * Brings user-picked images into the app and decodes them at a size that fits the device.
 * startImageLoading sends an intent to the camera, an in-app album picker or any app offering
 * images, with the caller id passed to ActivityCodeMapping. processActivityResult later appends
 * the returned URIs to a shared list, marks an image as received and keeps the caller id.
 * makeLocalCopy, getLoadedBitmap, getImageMimeType and isJpegImageGot then work on entries of that
 * list by index. cleanUp empties the list and recycles the held bitmap so the next load starts
 * fresh, and decoding picks a power-of-two subsampling from total RAM, OS level and the expected
 * image count.
 */
package xyz.quaverex.picturejam.IOControl;

import Beatmup.Bitmap;
import Beatmup.Context;
import Beatmup.Imaging.AndroidBitmap;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import xyz.quaverex.picturejam.ActivityCodeMapping;
import xyz.quaverex.picturejam.R;
import xyz.quaverex.picturejam.Static;

public class ImageLoader {

    /**
     * Total device RAM in MiB (bytes / 1048576), computed once at class load; 960 or more,
     * together with KitKat or later, unlocks the larger size limits in computeSubsamplingFactor.
     */
    private static int AVAILABLE_RAM_MEGABYTES = (int) (Context.getTotalRAMBytes() / 1048576);

    /**
     * Set only by a handled processActivityResult and cleared by cleanUp; makeLocalCopy,
     * loadBitmap and getCallerParameter throw BadLoaderStateException while it is false.
     */
    private boolean imageReceived = false;
    private Activity activity;
    private AndroidBitmap loadedBitmap;
    /**
     * URIs of received images in the order the source returned them. processActivityResult
     * appends, so entries from an earlier load stay in front unless cleanUp runs in between;
     * makeLocalCopy replaces entries in place.
     */
    private ArrayList<Uri> loadedImageUriList;
    /**
     * Holds the count from the most recent result only, since it is overwritten rather than added
     * to.
     */
    private int loadedImageCount;
    /**
     * -1 marks no caller; startImageLoading refuses negative ids, so a real id never equals this
     * marker.
     */
    private int callerIdParameter;
    private LoadingError error;
    /**
     * Feeds computeSubsamplingFactor: the more images expected, the smaller the size limit for
     * each. Defaults to 25.
     */
    private int expectedNumImages;


    /**
     * Serves the camera's output target: the camera app writes through openFile into one fixed
     * file in the app's files directory, and processActivityResult later reads that same file
     * through a file URI from getImageFile.
     */
    public static class CameraPictureProvider extends ContentProvider {

        private static final String FILENAME = "picturejam.jpg";
        private static final Uri CONTENT_URI = Uri.parse("content://xyz.quaverex.picturejam.full/cameraPicture");

        /**
         * Makes sure the target file exists when the provider starts; returns false if the file
         * can't be created or no context is available, the latter caught as NullPointerException.
         */
        @Override
        public boolean onCreate() {
            try {
                File picture = new File(getContext().getFilesDir(), FILENAME);
                if (picture.exists() || picture.createNewFile()) {
                    getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                    return true;
                }
            } catch (IOException | NullPointerException | SecurityException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Nullable
        @Override
        public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
            ParcelFileDescriptor descriptor = null;
            try {
                File picture = new File(getContext().getFilesDir(), FILENAME);
                if (!picture.exists()) picture.createNewFile();
                descriptor = ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (IOException | NullPointerException | SecurityException e) {
                throw new FileNotFoundException(e.toString());
            }
            return descriptor;
        }

        @Nullable
        @Override
        public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Nullable
        @Override
        public String getType(@NonNull Uri uri) {
            String lowerCasePath = uri.getPath().toLowerCase();
            if (lowerCasePath.endsWith(".jpg") || lowerCasePath.endsWith(".jpeg"))
                return "image/jpeg";
            return null;
        }

        @Nullable
        @Override
        public Uri insert(@NonNull Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        /**
         * Same file that openFile serves, so the captured picture can be read back without going
         * through the provider.
         */
        public static File getImageFile(Activity context) {
            return new File(context.getFilesDir(), FILENAME);
        }
    }

    public enum ImageSource {
        ANOTHER_APP, CAMERA, FILES
    }

    public ImageLoader(Activity activity) {
        this.activity = activity;
        loadedBitmap = null;
        loadedImageUriList = new ArrayList<>();
        loadedImageCount = 0;
        callerIdParameter = -1;
        error = LoadingError.NO_ERROR;
        expectedNumImages = 25;
    }

    /**
     * Sets the total number of images that will be processed
     */
    public void setExpectedTotalNumImages(int n) {
        // Clamped to at least 1, so a count set here never reaches the 256-pixel branch of
        // computeSubsamplingFactor.
        expectedNumImages = Math.max(1, n);
    }

    /**
     * Calls the relevant system Activity to open an image from the selected source.
     * @param source The image source (the camera, the image library, or another application)
     * @param callerId the parameter to store as the request code
     */
    public void startImageLoading(ImageSource source,
                                  int callerId,
                                  int desiredImageCount)
            throws IllegalArgumentException {

        // Clearing error here drops any error left over from an earlier decode.
        if (callerId < 0) throw new IllegalArgumentException();
        error = LoadingError.NO_ERROR;

        // CAMERA ignores desiredImageCount, since one capture gives one image.
        switch (source) {
            case ANOTHER_APP:
                dispatchAnotherAppIntent(callerId, desiredImageCount);
                break;
            case FILES:
                dispatchGalleryLoadIntent(callerId, desiredImageCount);
                break;
            case CAMERA:
                dispatchTakePictureIntent(callerId);
                break;
        }
    }

    /**
     * Checks and if needed processes the result of the loading initiation Activity.
     * @param requestCode what has been passed to the startImageLoading()
     * @param resultCode result code returned by the Activity
     * @param data result Intent returned by the Activity
     * @return Returns true if onActivityResult should return.
     */
    public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results return false without touching any state.
        if (resultCode == Activity.RESULT_OK) {

            // The action is read back from the request code through ActivityCodeMapping; any
            // action other than the three load actions falls to default and returns false.
            switch (ActivityCodeMapping.getAction(requestCode)) {

                case LOAD_FROM_CAMERA:
                    // The camera wrote into the provider's file, so a plain file URI to that file
                    // is stored rather than the content URI.
                    loadedImageUriList.add(Uri.fromFile(CameraPictureProvider.getImageFile(activity)));
                    loadedImageCount = 1;
                    break;

                case LOAD_FROM_GALLERY:
                    if (data != null) {
                        // The album picker returns Image models under the "images" key; each
                        // model's path becomes a file URI.
                        ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                        loadedImageCount = images.size();
                        for (int i=0; i<loadedImageCount; i++) {
                            loadedImageUriList.add(Uri.fromFile(new File(images.get(i).path)));
                        }
                    }
                    break;

                case LOAD_FROM_APP:
                    // Three result shapes are tried in turn: a SEND_MULTIPLE stream list, then
                    // ClipData (API 16+) as multi-select GET_CONTENT returns it, then a single
                    // data URI. If none is present, the result is not consumed and false is
                    // returned.
                    if (Intent.ACTION_SEND_MULTIPLE.equals(data.getAction())
                            && data.hasExtra(Intent.EXTRA_STREAM)) {
                        ArrayList<Parcelable> list =
                                data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                        if (list != null) {
                            loadedImageCount = list.size();
                            for (Parcelable parcel : list) {
                                loadedImageUriList.add((Uri) parcel);
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && data.getClipData() != null) {
                        ClipData clipData = data.getClipData();
                        loadedImageCount = clipData.getItemCount();
                        for (int i=0; i<loadedImageCount; i++) {
                            loadedImageUriList.add(clipData.getItemAt(i).getUri());
                        }
                    } else if (data.getData() != null) {
                        loadedImageCount = 1;
                        loadedImageUriList.add(data.getData());
                    } else return false;
                    break;

                default: return false;
            }

            // Reached only for a handled action; storing the caller id and setting imageReceived
            // together unlock the state-checked accessors.
            callerIdParameter = ActivityCodeMapping.getActionParameter(requestCode);
            imageReceived = true;
            return true;
        }
        return false;
    }

    /**
     * Start the image loading from the camera procedure
     */
    private void dispatchTakePictureIntent(int callerId) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, nothing is started and no result will arrive.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // With EXTRA_OUTPUT set, the full-size picture is written to the provider's file
            // instead of a thumbnail coming back in the result.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, CameraPictureProvider.CONTENT_URI);
            ActivityCodeMapping.startActivityForResult(activity, takePictureIntent,
                    ActivityCodeMapping.Action.LOAD_FROM_CAMERA, callerId);
        }
    }

    /**
     * Start the image loading from the gallery procedure
     */
    private void dispatchGalleryLoadIntent(int callerId, int desiredImageCount) {
        Intent i = new Intent(activity, AlbumSelectActivity.class);
        // The album picker caps the selection at this limit.
        i.putExtra("limit", desiredImageCount);
        ActivityCodeMapping.startActivityForResult(activity, i,
                ActivityCodeMapping.Action.LOAD_FROM_GALLERY, callerId);
    }

    /**
     * Start the image loading from another app procedure
     */
    private void dispatchAnotherAppIntent(int callerId, int desiredImageCount) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Multiple selection is requested only when more than one image is wanted and the platform
        // is API 18 or newer; otherwise only a single pick is asked for.
        if (desiredImageCount > 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        }
        // Wrapping the intent in a chooser lets the user pick the source app each time.
        ActivityCodeMapping.startActivityForResult(activity,
                Intent.createChooser(intent, activity.getString(R.string.choose_img_source)),
                ActivityCodeMapping.Action.LOAD_FROM_APP, callerId);
    }


    /**
     * Copies the image at index into the files directory as fileName plus an extension from its
     * MIME type, e.g. "img" with image/png becomes img.png, and an unknown type adds no extension.
     * The list entry is then replaced by the copy's file URI, so later decodes and type checks
     * read the copy. A bad index throws the list's IndexOutOfBoundsException.
     */
    public File makeLocalCopy(String fileName, int index) throws IOException, BadLoaderStateException {
        if (!imageReceived || callerIdParameter < 0 || loadedImageUriList.size() == 0) {
            throw new BadLoaderStateException();
        }

        String fileExtension = "";
        String mime = getImageMimeType(loadedImageUriList.get(index));
        if (mime != null && MimeTypeMap.getSingleton().hasMimeType(mime)) {
            fileExtension = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        }

        // openFileDescriptor accepts both content and file URIs, so it covers all three sources.
        ParcelFileDescriptor parcelFileDescriptor =
                activity.getContentResolver().openFileDescriptor(loadedImageUriList.get(index), "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        File localCopy = new File(activity.getFilesDir(), fileName + fileExtension);
        OutputStream outputStream = new FileOutputStream(localCopy);
        InputStream inputStream = new FileInputStream(fileDescriptor);
        // Copies in 10 KiB chunks; a read returning 0 or -1 ends the loop.
        byte[] buff = new byte[10*1024];
        try {
            while (true) {
                int n = inputStream.read(buff);
                if (n <= 0) break;
                outputStream.write(buff, 0, n);
            }
        }
        finally {
            // All three handles are closed even when the copy fails partway; a partial file may be
            // left behind in that case.
            inputStream.close();
            outputStream.close();
            parcelFileDescriptor.close();
        }
        loadedImageUriList.set(index, Uri.fromFile(localCopy));

        return localCopy;
    }

    /**
     * Loads the Bitmap selected by user to bitmap field as an AndroidBitmap object
     */
    private void loadBitmap(int index) throws BadLoaderStateException {

        if (!imageReceived) {
            throw new BadLoaderStateException();
        }
        loadedBitmap = exceptionAwareDecodeBitmap(loadedImageUriList.get(index));
    }

    /**
     * Each call decodes again and replaces loadedBitmap; cleanUp recycles whichever bitmap is held
     * last.
     */
    public AndroidBitmap getLoadedBitmap(int index) throws BadLoaderStateException {
        loadBitmap(index);
        return loadedBitmap;
    }

    /**
     * Carefully decodes the given image.
     * @param uri The decoding target
     * @return collected bitmap or NULL on error
     */
    private AndroidBitmap exceptionAwareDecodeBitmap(Uri uri) {
        try {
            // Reset first, so a success clears the error left by an earlier failed decode.
            error = LoadingError.NO_ERROR;
            return decodeSampledBitmapFromUri(uri);
        } catch (OutOfMemoryError e) {
            error = LoadingError.OUT_OF_MEMORY;
        } catch (Bitmap.BadPixelFormat e) {
            error = LoadingError.UNSUPPORTED_FORMAT;
        } catch (IOException e) {
            error = LoadingError.INPUT_OUTPUT_EXCEPTION;
        }
        return null;
    }


    /**
     * Same two-pass decode as decodeSampledBitmapFromUri, but from a file path and with the image
     * count passed in; a count of 0 or less picks the 256-pixel limit.
     */
    public static AndroidBitmap decodeSampledBitmapFromFile(Context context,
                                                            String path,
                                                            int expectedNumImages)
            throws OutOfMemoryError {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = computeSubsamplingFactor(options, expectedNumImages);
        options.inJustDecodeBounds = false;

        return AndroidBitmap.decodeFile(context, path, options);
    }


    /**
     * Picks a per-side limit, then the power of two that brings a side within it. With the default
     * 25 images on a low-RAM device the limit is 720: a 4000x3000 image gives 3000/720≈4.17, so
     * 2^ceil(2.06)=8, and 4000/720≈5.56, so 2^3=8, for factor 8 and a 500x375 result. With 3
     * images on a large-RAM KitKat device the limit is 2048, and ratios 1.46 and 1.95 both round
     * up to 2.
     */
    private static int computeSubsamplingFactor(BitmapFactory.Options options, int expectedNumImages) {
        int maxSize;

        if (expectedNumImages <= 0) {
            maxSize = 256;
        } else if (AVAILABLE_RAM_MEGABYTES >= 960 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // KitKat and RAM >= 960 MB
            maxSize = expectedNumImages <= 5 ? 2048 : 1024;
        } else {
            maxSize = expectedNumImages <= 10 ? 1024 : 720;
        }

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Taking the smaller factor means the other side can stay above maxSize. A side under the
        // limit gives a ratio below 1 and a factor of 1 or 0, and BitmapFactory treats any value
        // below 1 as 1; e.g. 4000x1000 at a 1024 limit is not subsampled.
        if (height > maxSize || width > maxSize) {

            int subsampleH = (int) Math.pow(2,
                    Math.ceil(Math.log((float) height / maxSize) / Math.log(2))
            );

            int subsampleW = (int) Math.pow(2,
                    Math.ceil(Math.log((float) width / maxSize) / Math.log(2))
            );

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = Math.min(subsampleH, subsampleW);
        }

        return inSampleSize;
    }


    private String getPathFromGallery(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(
                activity.getApplicationContext(),
                contentUri,
                proj, null, null, null
        );
        Cursor cursor = loader.loadInBackground();
        int column_index =
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String result = cursor.getString(column_index);
        cursor.close();

        return result;
    }


    /**
     * @return the caller parameter passed to startImageLoading()
     */
    public int getCallerParameter() throws BadLoaderStateException {
        // Valid only after a handled result and before cleanUp.
        if (!imageReceived || (callerIdParameter < 0 ||
                loadedImageUriList == null ||
                loadedImageUriList.size() == 0)) throw new BadLoaderStateException();
        return callerIdParameter;
    }


    public LoadingError getError() {
        return error;
    }


    /**
     * Returns the loader to its freshly built state, except that error and expectedNumImages are
     * kept.
     */
    public void cleanUp() {
        loadedImageUriList.clear();
        callerIdParameter = -1;
        Bitmap.recycle(loadedBitmap);
        loadedBitmap = null;
        loadedImageCount = 0;
        imageReceived = false;
    }

    /**
     * Makes two passes over one descriptor: first bounds only, then a decode subsampled by
     * expectedNumImages. The descriptor is closed even when decoding throws, and IOException from
     * opening it goes to the caller.
     */
    public AndroidBitmap decodeSampledBitmapFromUri(Uri uri)
            throws IOException {

        ParcelFileDescriptor parcelFileDescriptor =
                activity.getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        AndroidBitmap image;
        try {
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            options.inSampleSize = computeSubsamplingFactor(options, expectedNumImages);
            options.inJustDecodeBounds = false;

            // Decodes into an AndroidBitmap using the context from Static rather than the
            // activity.
            image = AndroidBitmap.decodeFileDescriptor(Static.getContext(),
                    fileDescriptor,
                    null,
                    options
            );
        }
        finally {
            parcelFileDescriptor.close();
        }

        return image;
    }


    /**
     * Asks the resolver first; if it gives no type, falls back to the path's extension, e.g.
     * photo.png gives image/png. Returns null when both fail.
     */
    public String getImageMimeType(Uri uri) {
        String mime = activity.getContentResolver().getType(uri);
        if (mime == null) {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());

            if (fileExtension != null) {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            }
        }
        return mime;
    }


    public boolean isJpegImageGot(int imageIndex) {
        String type = getImageMimeType(loadedImageUriList.get(imageIndex));
        // image/pjpeg counts as JPEG too; an unknown type counts as not JPEG.
        return type != null ? (type.equals("image/jpeg") || type.equals("image/pjpeg")) : false;
    }

    public int getLoadedImageCount() {
        return loadedImageCount;
    }


    public boolean isImageAvailable() {
        return imageReceived;
    }


    public enum LoadingError  {
        NO_ERROR,
        UNSUPPORTED_FORMAT,
        OUT_OF_MEMORY,
        INPUT_OUTPUT_EXCEPTION
    }


    /**
     * An inner, non-static class, so it can only be created through an ImageLoader instance.
     */
    public class BadLoaderStateException extends Exception {}
}
