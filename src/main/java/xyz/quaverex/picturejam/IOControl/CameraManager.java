/*
 * Opens one device camera at a time, picks picture and preview sizes with matching aspect ratios,
 * and streams preview frames into the rendering pipeline for a set of photoslots. startCamera and
 * stopCamera add and remove slots: the camera opens with the first slot and closes when the last
 * one leaves, while switchCamera moves to the next camera index and restarts preview in the same
 * slots. Each preview frame passes the preview size to the AndroidContext and requests a draw.
 * takePicture hands the JPEG to an inner callback that writes it into the first slot's file,
 * copies that file for every other slot, inserts a bitmap into each slot and reports the outcome
 * to the listener on the UI thread. Starting, stopping, switching and capturing are synchronized
 * on the instance.
 */
package xyz.quaverex.picturejam.IOControl;

import Beatmup.AndroidContext;
import Beatmup.Imaging.AndroidBitmap;
import Beatmup.Imaging.PixelFormat;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import xyz.quaverex.picturejam.Collage.Photoslot;
import xyz.quaverex.picturejam.LoadPhotoTask;
import xyz.quaverex.picturejam.RenderingManager;
import xyz.quaverex.picturejam.Static;

/**
 * Provides easy-to-use camera functionality
 * that is strictly needed for the PictureJam:
 * launching the camera manager, running
 * the preview for certain photoslot, switching
 * cameras when possible, taking picture.
 *
 * All the picture-related activities are carried
 * out in the PhotosSlots container. Image frames
 * from the camera go directly to the rendering manager
 * and then to a slot whose camera is active.
 *
 * This class is designed to be used with a single activity:
 * the owner of the instance of CameraManager.
 */
public class CameraManager {

    /*
     * This object is to be notified
     * on camera preview start or stop
     */
    public interface CameraPreviewListener {
        void onCameraStartPreview();
        void onCameraStopPreview();
        /**
         * Receives whether every slot got the photo, together with the live preview-slot list
         * rather than a copy; it is called through runOnUiThread.
         */
        void onCameraPictureTaken(boolean success, List<Photoslot> photoslots);
    }

    private final RenderingManager renderingManager;
    private final AndroidContext context;
    private final Activity activity;

    private Camera camera;
    /**
     * Display rotation in degrees (0, 90, 180 or 270), read once in the constructor and combined
     * with the sensor orientation in getDefaultPhotoMapping.
     */
    private final int baseOrientation;
    /**
     * Index passed to Camera.open; switchCamera advances it modulo the camera count.
     */
    private int cameraIndex;
    /**
     * Becomes true only after every preview slot received the photo; it is reset when a camera
     * opens and before each capture, and a second JPEG callback for a capture that already
     * succeeded returns early because of it.
     */
    private boolean picturesLoadedSuccessfully;
    /*
     * Photoslots whose previews are currently active
     */
    private ArrayList<Photoslot> previewSlots;

    /*
     * Need to know the resolution of frames
     * received from the camera
     */
    private Camera.Size previewResolution;

    /*
     * Called whenever a new frame from
     * the camera is available.
     */
    private Camera.PreviewCallback previewCallback;
    private CameraPreviewListener cameraPreviewListener;

    /**
     * Posted to the UI thread at the end of each handled capture to forward the result to the
     * listener.
     */
    private Runnable pictureTaken;
    /**
     * Given to takePicture as the raw callback; it is null, so only the JPEG callback is supplied.
     */
    private final Camera.PictureCallback rawCallback;
    private final Camera.PictureCallback jpegCallback;

    /**
     * Orders sizes by descending pixel area, so internalOpenCamera tries the largest picture size
     * first.
     */
    private Comparator<Camera.Size> pictureSizeComparator;

    /**
     * Builds the callbacks once and records the display rotation; no camera is opened until
     * startCamera.
     */
    public CameraManager(AndroidContext context, RenderingManager renderingManager, Activity activity) {

        this.context = context;
        this.renderingManager = renderingManager;
        this.activity = activity;

        cameraIndex = 0;

        previewSlots = new ArrayList<>();

        previewCallback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera camera) {
                // The frame bytes are not read here; only the preview size goes to the context, so
                // previewResolution must match the size the camera was set to.
                context.cameraFrameReceived(previewResolution.width, previewResolution.height);
                renderingManager.draw(true);
            }
        };

        pictureTaken = new Runnable() {
            @Override
            public void run() {
                if (cameraPreviewListener != null) {
                    cameraPreviewListener.onCameraPictureTaken(picturesLoadedSuccessfully, previewSlots);
                }
            }
        };

        rawCallback = null;
        jpegCallback = new JpegPictureCallback();

        pictureSizeComparator = new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                // For 4000x3000 against 1920x1080 the difference is positive, so -1 is returned
                // and the larger size sorts first.
                long difference = (lhs.width*lhs.height)-(rhs.width*rhs.height);
                if (difference<0) return 1;
                else return (difference>0) ? -1 : 0;
            }
        };


        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        // Rotation constants map to degrees; any other value keeps 0.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        baseOrientation = degrees;
    }

    /**
     * Opens camera cameraIndex, chooses sizes, sets focus and antibanding where supported, starts
     * preview with the frame callback and notifies the listener. Callers close any previous camera
     * first.
     */
    private void internalOpenCamera() {
        camera = Camera.open(cameraIndex);
        Camera.Parameters camParams = camera.getParameters();

        // Find a supported aspect ratio
        List<Camera.Size> sizes = camParams.getSupportedPictureSizes();
        Collections.sort(sizes, pictureSizeComparator);

        // Picture sizes are tried from largest down: the default preview size is kept if its
        // aspect ratio matches, otherwise a matching preview size is searched; the first size that
        // works wins, and if none does, the default picture and preview sizes stay.
        for (Camera.Size maxSize : sizes) {
            previewResolution = camParams.getPreviewSize();
            // Resolutions with the same aspect ratio are OK
            if (maxSize.width*previewResolution.height==previewResolution.width*maxSize.height) {
                camParams.setPictureSize(maxSize.width, maxSize.height);
                break;
            }

            // Find a preview resolution with the same aspect ratio,
            // and preferably with lower resolution
            // 640x480 is the ideal choice
            long minMetric = Long.MAX_VALUE;
            List<Camera.Size> psizes = camParams.getSupportedPreviewSizes();
            for (Camera.Size psize : psizes) {
                if (maxSize.width*psize.height==psize.width*maxSize.height) {
                    // Area distance from 640*480 = 307200; among 4:3 sizes 640x480 scores 0,
                    // 800x600 scores 172800 and 1024x768 scores 479232.
                    long metric = Math.abs(psize.width*psize.height-640*480);
                    if (metric<minMetric) {
                        minMetric = metric;
                        previewResolution = psize;
                    }
                }
            }
            // A still-maximal metric means no preview size shares this picture size's ratio, so
            // the next smaller picture size is tried.
            if (minMetric<Long.MAX_VALUE) {
                camParams.setPreviewSize(previewResolution.width, previewResolution.height);
                camParams.setPictureSize(maxSize.width, maxSize.height);
                break;
            }
        }

        // The JPEG and the display (below) stay unrotated; rotation is chosen per slot by
        // getDefaultPhotoMapping instead.
        camParams.setRotation(0);
        camParams.setJpegQuality(100);
        camParams.setZoom(0);

        List<String> focusModes = camParams.getSupportedFocusModes();
        // getSupportedFocusModes may return null, so continuous-picture focus is set only when it
        // is listed.
        if (focusModes!=null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        List<String> antibandingModes = camParams.getSupportedAntibanding();
        // Antibanding prefers auto, then 60 Hz, then 50 Hz; otherwise the camera default stays.
        if (antibandingModes!=null) {
            if (antibandingModes.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
                camParams.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
            } else if (antibandingModes.contains(Camera.Parameters.ANTIBANDING_60HZ)) {
                camParams.setAntibanding(Camera.Parameters.ANTIBANDING_60HZ);
            } else if (antibandingModes.contains(Camera.Parameters.ANTIBANDING_50HZ)) {
                camParams.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
            }
        }
        camera.setParameters(camParams);
        context.useCamera(camera);
        camera.setDisplayOrientation(0);

        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
        camera.setParameters(camParams);
        // A newly opened camera has not delivered a picture yet.
        picturesLoadedSuccessfully = false;

        if (cameraPreviewListener!=null) cameraPreviewListener.onCameraStartPreview();
    }

    /**
     * Does nothing when no camera is open; the frame callback is cleared before stopping so no
     * frame is delivered for a released camera.
     */
    private void internalCloseCamera() {
        if (camera!=null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Front cameras add the display rotation to the sensor orientation and back cameras subtract
     * it, keeping 0..359. A back camera at 90 with display 0 gives 90, so FIT_AND_ROTATE_90; with
     * display 90 it gives 0 and FIT; a front camera at 270 with display 90 also gives 0.
     */
    private Photoslot.DefaultMapping getDefaultPhotoMapping() {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, camInfo);
        int deviceOrientation;

        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            deviceOrientation = (camInfo.orientation+baseOrientation)%360;
        }
        else {
            deviceOrientation = (camInfo.orientation-baseOrientation+360)%360;
        }

        Photoslot.DefaultMapping result;
        switch (deviceOrientation/90) {
            case 1: result = Photoslot.DefaultMapping.FIT_AND_ROTATE_90; break;
            case 2: result = Photoslot.DefaultMapping.FIT_AND_ROTATE_180; break;
            case 3: result = Photoslot.DefaultMapping.FIT_AND_ROTATE_270; break;
            default: result = Photoslot.DefaultMapping.FIT; break;
        }

        return result;
    }

    /**
     * Opens the camera and sets the active camera preview
     * to the given slot's canvas
     * @param dst target Photoslot
     */
    public synchronized void startCamera(Photoslot dst) {
        // Null slots are ignored.
        if (dst==null)  return;
        // The camera opens only with the first slot; later slots reuse the running preview and
        // previewResolution.
        if (!isPreviewActive()) internalOpenCamera();
        // A slot already in the list is not restarted.
        if (!previewSlots.contains(dst)) {
            previewSlots.add(dst);
            dst.startCameraPreview(previewResolution.width, previewResolution.height, getDefaultPhotoMapping());
        }
    }

    /**
     * Stops the camera preview within the given slot's
     * canvas. If there is no more slots left, closes the camera.
     * @param dst
     * @return true if camera is still open, false otherwise
     */
    public synchronized boolean stopCamera(Photoslot dst) {

        // With null, only reports whether any slot is still previewing.
        if (dst==null) return previewSlots.size()>0;

        // A slot is removed only when it reports an active preview; if the list ends up empty
        // either way, the camera is shut down.
        if (dst.isCameraPreview()) {
            if (previewSlots.remove(dst)) dst.stopCameraPreview();
        }
        if (previewSlots.size()<=0) {
            stopCamera();
            return false;
        }
        return true;
    }

    /**
     * Removes all slots from the preview (if any)
     * and completely shuts the camera down
     */
    public synchronized void stopCamera() {
        for (Photoslot photoslot : previewSlots) if (photoslot.isCameraPreview()) photoslot.stopCameraPreview();
        previewSlots.clear();
        // The listener hears about the stop before the camera is released.
        if (cameraPreviewListener!=null) cameraPreviewListener.onCameraStopPreview();
        internalCloseCamera();
    }

    /**
     * Closes the camera and opens the other one.
     * The previewing slots remain the same.
     * No checks if more than one camera exists.
     */
    public synchronized void switchCamera() {
        // Slots stay in previewSlots and are restarted with the new camera's preview size and
        // mapping, since both can differ; with a single camera the index wraps to 0 and the same
        // camera reopens, and the listener gets onCameraStartPreview again.
        internalCloseCamera();
        cameraIndex = (cameraIndex+1)%Camera.getNumberOfCameras();
        internalOpenCamera();
        Photoslot.DefaultMapping mapping = getDefaultPhotoMapping();
        for (Photoslot photoslot : previewSlots) {
            photoslot.startCameraPreview(previewResolution.width, previewResolution.height, mapping);
        }
    }

    /**
     * True whenever a camera object is open, even with no slots.
     */
    public boolean isPreviewActive() {
        return camera != null;
    }

    public boolean canSwitchCamera() {
        return Camera.getNumberOfCameras()>1;
    }

    public synchronized void takePicture(Activity caller) {
        picturesLoadedSuccessfully = false;
        // With no open camera nothing is captured and the success flag stays false.
        if (camera!=null) camera.takePicture(null, rawCallback, jpegCallback);
    }

    public boolean isPicturesLoadedSuccessfully() {
        return picturesLoadedSuccessfully;
    }

    public void setCameraPreviewListener(CameraPreviewListener newListener) {
        cameraPreviewListener = newListener;
    }

    /**
     * Valid only after a camera has been opened once; previewResolution is null before that.
     */
    public int getPreviewWidth() { return previewResolution.width; }
    public int getPreviewHeight() { return previewResolution.height; }

    /**
     * Shared capture handling: the JPEG is stored once, copied per slot and inserted as a bitmap
     * into each slot; subclasses decide how the JPEG is written and decoded.
     */
    private abstract class PictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (picturesLoadedSuccessfully) return;
            if (data==null) return;

            File primaryPicture = null;
            AndroidBitmap primaryImg = null;

            try {
                // Now need to copy the picture file to all other slots
                int index = 0;
                // The first slot's file gets the decoded JPEG; each later slot gets a byte copy of
                // that file under a name built from its own slot ID.
                for (Photoslot photoSlot : previewSlots) {
                    File dstFile = new File(
                            activity.getFilesDir(),
                            LoadPhotoTask.PHOTOSLOT_IMAGE +Integer.toString(photoSlot.getPhotoslotID())+".jpg");
                    if (primaryImg==null) {
                        primaryPicture = dstFile;
                        primaryImg = extractJpegImage(data, primaryPicture);
                    }
                    else {
                        /**
                         * TODO symlinks would be better
                         */
                        copyFile(primaryPicture, dstFile);
                    }
                    index++;
                    // The slot's photo is replaced under the rendering manager's lock so the
                    // insertion does not overlap a draw.
                    renderingManager.lock();
                    // The last slot takes the decoded bitmap itself and each earlier slot a
                    // TripleByte clone, so no two slots share one bitmap; with 3 slots, indices 1
                    // and 2 clone and index 3 uses the original.
                    photoSlot.insertPhoto(
                            index==previewSlots.size()? primaryImg : primaryImg.clone(PixelFormat.TripleByte),
                            Photoslot.DefaultMapping.KEEP,
                            true);
                    renderingManager.unlock();
                }

                // With no preview slots the loop does nothing and the capture still counts as
                // successful; an IOException at any slot leaves it false.
                picturesLoadedSuccessfully = true;

            } catch (IOException e) {
                e.printStackTrace();
                picturesLoadedSuccessfully = false;
            }
            // The listener is notified on the UI thread after the loop finishes or an IOException
            // is caught.
            activity.runOnUiThread(pictureTaken);
        }

        /**
         * Creates dst if missing, then writes src's full length into it from offset 0 through a
         * channel transfer.
         */
        private void copyFile(File src, File dst) throws IOException {
            if (!dst.exists()) {
                if (!dst.createNewFile()) {
                    throw new IOException("Unable to create file "+dst.getAbsolutePath());
                }
            }
            FileChannel inChannel = null;
            FileChannel outChannel = null;

            try {
                inChannel = new FileInputStream(src).getChannel();
                outChannel = new FileOutputStream(dst).getChannel();
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
            finally {
                if (inChannel!=null) inChannel.close();
                if (outChannel!=null) outChannel.close();
            }
        }

        /**
         * Must write data to output and return the decoded image; a thrown IOException fails the
         * whole capture.
         */
        protected abstract AndroidBitmap extractJpegImage(byte[] data, File output) throws IOException;
    }

    private class JpegPictureCallback extends PictureCallback {
        @Override
        protected AndroidBitmap extractJpegImage(byte[] data, File output) throws IOException {
            // The JPEG bytes are written unchanged to the slot file, which is then decoded from
            // disk.
            OutputStream out = new FileOutputStream(output);
            try {
                out.write(data);
            }
            finally {
                out.close();
            }

            // The collage's slot count is passed to the sampled decode, or 25 when no collage
            // exists.
            int expectedMaxDim = Static.hasCollage() ? Static.getCollage().getPhotoslotCount() : 25;
            return ImageLoader.decodeSampledBitmapFromFile(context, output.getAbsolutePath(), expectedMaxDim);
        }
    }
}
