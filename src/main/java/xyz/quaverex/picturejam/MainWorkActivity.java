/*
 * Runs the main editing screen. onCreate builds the rendering manager, camera manager, image
 * loader, exporter and gesture listener around the GL collage display; each of them reaches the
 * current collage through Static. setNewCollage installs a new collage: it updates Static, the
 * renderer, the zoom limits and the adjustment buttons, then may reset the sliders and save.
 * Actions that need a permission go through withPermission. They reach onPermissionGranted either
 * at once or after onRequestPermissionsResult, with the action and its parameter packed into the
 * request code by ActivityCodeMapping. The panel flipper, global flipper and align view are
 * supplied through setters and must be set before the panel, camera and align handlers run. The
 * collage is saved as XML on pause and after photo changes.
 */
package xyz.quaverex.picturejam;

import Beatmup.Bitmap;
import Beatmup.Imaging.AndroidBitmap;
import Beatmup.Imaging.Color;
import Beatmup.Visual.AndroidGLDisplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import xyz.quaverex.picturejam.Autocollage.NotificationReceiver;
import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Colorizer;
import xyz.quaverex.picturejam.Collage.Photoslot;
import xyz.quaverex.picturejam.Collage.TemplateManager;
import xyz.quaverex.picturejam.IOControl.AppServerConnection;
import xyz.quaverex.picturejam.IOControl.CameraManager;
import xyz.quaverex.picturejam.IOControl.FileDownloader;
import xyz.quaverex.picturejam.IOControl.ImageExporter;
import xyz.quaverex.picturejam.IOControl.ImageLoader;
import xyz.quaverex.picturejam.IOControl.WebWrapper;

/**
 * The main screen: holds the collage display, its panels and the align page, and starts every
 * user job from its buttons.
 */
public class MainWorkActivity extends Activity implements LoadPhotoTask.PhotoLoadedCallback,
        CameraManager.CameraPreviewListener, FileDownloader.FileDownloaderListener {

    /**
     * Pack and model loaded when the first-start autocollage is refused its storage permission.
     */
    private static final String DEFAULT_PACK = "basic";
    private static final String DEFAULT_MODEL = "quad";
    private static final String OFFLINE_TEMPLATES_PAGE = "file:///android_asset/templates.html";
    private static final String ONLINE_TEMPLATES_PAGE = "/templates/online.html";
    /**
     * Child indexes in panelViewFlipper; the other panels are reached through button tags in
     * showPanel.
     */
    private static final int MAIN_PANEL = 0, EXPORT_PANEL = 6, CAMERA_PANEL = 7;

    private RenderingManager renderingManager;
    private CameraManager cameraManager;
    private CollageViewSceneListener sceneListener;
    private ImageLoader imageLoader;
    private ImageExporter imageExporter;
    private AligningImageViewListener aligningImageViewListener;
    private Tracker tracker;
    private AndroidGLDisplay collageDisplay;
    private AnimatedImageView photoAligningView;
    private ViewFlipper panelViewFlipper;
    private ViewFlipper globalViewFlipper;
    private ProgressDialog waitingDialog;
    private int screenWidth;
    /**
     * Zero until the downloader reports a size; progress updates are skipped while it is zero.
     */
    private int downloadSize;
    /**
     * Query string of the template being downloaded, parsed again on success to get its pack and
     * model.
     */
    private String downloadingTemplate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.use(this);
        Static.initialize(this);
        tracker = ((PictureJamApplication) getApplication()).getDefaultTracker();

        // If decoding fails, the rendering manager is built with a null background.
        Bitmap background = null;
        try {
            background = AndroidBitmap.decodeStream(Static.getContext(), getResources().openRawResource(R.drawable.image_view_bg));
        } catch (IOException e) {
            e.printStackTrace();
        }
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        renderingManager = new RenderingManager(Static.getContext(), background, screenWidth);
        cameraManager = new CameraManager(Static.getContext(), renderingManager, this);
        cameraManager.setCameraPreviewListener(this);
        imageLoader = new ImageLoader(this);
        imageExporter = new ImageExporter(this);
        aligningImageViewListener = new AligningImageViewListener();

        // Must come before findViewById, which returns null until the layout is inflated.
        setContentView(R.layout.activity_main_work);
        collageDisplay = (AndroidGLDisplay) findViewById(R.id.collageView);
        sceneListener = new CollageViewSceneListener(renderingManager, cameraManager, collageDisplay, this);

        // A tap on the suggestion notification shows the suggestion instead of the saved project
        Intent intent = getIntent();
        if (intent.getBooleanExtra(NotificationReceiver.AUTOCOLLAGE_NOTIFICATION_INTENT_FLAG, false)) {
            AnalyticsHelper.makeAnalyticsEvent(tracker, AnalyticsHelper.CATEGORY_NOTIFICATIONS, AnalyticsHelper.NOTIFICATION_AUTOCOLLAGE, null);
            // initial is true when no collage exists yet, so a refused permission then falls back
            // to the default model.
            if (intent.getBooleanExtra(NotificationReceiver.AUTOCOLLAGE_FROM_SCRATCH_INTENT_FLAG, false))
                beginAutocollage(!Static.hasCollage());
            else
                CollageRestoration.start(this, Static.restoreCollageXml(getFilesDir()));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the collage can be restored on a later launch.
        Static.saveCollageXml(getFilesDir());
    }

    public RenderingManager getRenderingManager() {
        return renderingManager;
    }

    public AligningImageViewListener getAligningImageViewListener() {
        return aligningImageViewListener;
    }

    public void setPhotoAligningView(AnimatedImageView view) {
        photoAligningView = view;
    }

    public void setPanelViewFlipper(ViewFlipper flipper) {
        panelViewFlipper = flipper;
    }

    public void setGlobalViewFlipper(ViewFlipper flipper) {
        globalViewFlipper = flipper;
    }

    /**
     * Binds the gestures to the current collage; the zoom goes up to one collage pixel per screen
     * pixel, and at least to the whole collage.
     */
    public void setCollagePreviewZoomConstraints() {
        Collage collage = Static.getCollage();
        sceneListener.setCollage(collage);
        // The maximum zoom is collage width over screen width, never below 1. Example: 3000 px on
        // a 1080 px screen gives about 2.78, while an 800 px collage gives 0.74, which is raised
        // to 1.
        sceneListener.setMaxZoom(Math.max(1, (float) collage.getWidth() / screenWidth));
    }

    public void setNewCollage(Collage collage, boolean resetAdjustments, boolean saveState) {
        // Static is updated first, because setCollagePreviewZoomConstraints reads the collage back
        // from Static.
        Static.setCollage(collage);
        renderingManager.setCollage(collage);
        setCollagePreviewZoomConstraints();
        // The colour button appears when either the slots or the background can be colorized.
        setViewVisibility(R.id.buttonFrameColorAdjust, collage.hasColorizableSlots() || collage.hasColorizableBackground());
        setViewVisibility(R.id.buttonFrameRoundingAdjust, collage.isCornerRadiusAdjustable());
        setViewVisibility(R.id.buttonFrameThicknessAdjust, collage.isBorderWidthAdjustable());
        setViewVisibility(R.id.buttonFrameSlopeAdjust, collage.isBorderSlopeAdjustable());
        if (resetAdjustments) {
            // neutral positions: no brightness or saturation change, no hue offset
            setSeekBar(R.id.brightnessAdjustSeekBar, 0.5f);
            setSeekBar(R.id.saturationAdjustSeekBar, 0.5f);
            setSeekBar(R.id.hueAdjustSeekBar, 0);
        }
        if (saveState) Static.saveCollageXml(getFilesDir());
        renderingManager.draw(true);
    }

    /**
     * Applies the stored collage adjustments; -1 means the value is not stored.
     */
    public void reapplyCollageAdjustments(Collage collage) {
        float brightness = collage.stateGetCollageAdjustment("brightness");
        float saturation = collage.stateGetCollageAdjustment("saturation");
        float hue = collage.stateGetCollageAdjustment("hue_offset");
        // Any negative value, including the -1 marker, leaves both the renderer and the slider
        // unchanged.
        if (brightness >= 0) {
            renderingManager.setLuminosity(brightness);
            setSeekBar(R.id.brightnessAdjustSeekBar, brightness);
        }
        if (saturation >= 0) {
            renderingManager.setSaturation(saturation);
            setSeekBar(R.id.saturationAdjustSeekBar, saturation);
        }
        if (hue >= 0) {
            renderingManager.setHue(hue, true);
            setSeekBar(R.id.hueAdjustSeekBar, hue);
        }
    }

    private void setSeekBar(int id, float value) {
        SeekBar seekBar = (SeekBar) findViewById(id);
        // Scales a 0..1 fraction to the bar range and rounds it; 0.5 on a bar with max 200 gives
        // 100.
        seekBar.setProgress(Math.round(value * seekBar.getMax()));
    }

    public void setViewVisibility(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds an automatic collage from the gallery photos once the storage permission is there.
     * @param initial true at the first start: a refused permission then gives the default model
     */
    public void beginAutocollage(boolean initial) {
        // initial travels as parameter 1 or 0 so it survives the permission round trip into
        // onRequestPermissionsResult.
        withPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                ActivityCodeMapping.Action.MAKE_AUTOCOLLAGE, initial ? 1 : 0);
    }

    public void loadDefaultCollageModel() {
        // Posted to the UI thread so callers on other threads can use it; loadTemplate changes
        // views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadTemplate(DEFAULT_PACK, DEFAULT_MODEL);
            }
        });
    }

    /**
     * Returns true once the collage is installed and any tip is shown; any exception is printed
     * and yields false.
     */
    private boolean loadTemplate(String pack, String model) {
        try {
            setNewCollage(Collage.createFromTemplate(getFilesDir(), getAssets(), Static.getContext(), pack, model), true, true);
            openHelpOverlayIfNeeded();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void showTipToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void openHelpOverlayIfNeeded() {
        String tip = Static.getCollage().getUserTip();
        if (tip != null) showTipToastMessage(tip);
    }

    /**
     * Shows the progress of a long operation; 100 closes the dialog.
     */
    public void setWaitingDialogProgress(int percents) {
        // Any value of 100 or more closes the dialog and clears the field, so the next value below
        // 100 opens a fresh dialog.
        if (percents >= 100) {
            if (waitingDialog != null) waitingDialog.dismiss();
            waitingDialog = null;
            return;
        }
        if (waitingDialog == null) {
            waitingDialog = new ProgressDialog(this);
            waitingDialog.setMessage(getString(R.string.waiting));
            waitingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable: only a value of 100 or more closes it.
            waitingDialog.setCancelable(false);
            waitingDialog.show();
        }
        waitingDialog.setProgress(percents);
    }

    public void setUIActionsEnabledInMainView(boolean enabled) {
        collageDisplay.setUIActionsEnabled(enabled);
        // Disabling leaves the dialog as it is; enabling closes it.
        if (enabled) setWaitingDialogProgress(100);
    }

    /**
     * Asks where the photo for the tapped slot comes from.
     */
    public void loadPhotoToSlot(final Photoslot slot) {
        // Index-aligned with names below, so the tapped item index picks the matching source.
        final ImageLoader.ImageSource[] sources = {
                ImageLoader.ImageSource.FILES, ImageLoader.ImageSource.CAMERA, ImageLoader.ImageSource.ANOTHER_APP
        };
        String[] names = {getString(R.string.source_gallery), getString(R.string.source_camera), getString(R.string.source_app)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.photo_source_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        imageLoader.startImageLoading(sources[which], slot.getPhotoslotID(),
                                Math.max(1, Static.getCollage().getEmptySlotsCount()));
                    }
                })
                .show();
    }

    @Override
    public void onPhotoLoadingFinished(boolean success) {
        // Saves and redraws whether or not loading succeeded.
        Static.saveCollageXml(getFilesDir());
        renderingManager.draw(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the image loader claims are handled first; any other request code is decoded
        // into an action.
        if (imageLoader.processActivityResult(requestCode, resultCode, data)) {
            try {
                new LoadPhotoTask(this, this, imageLoader, renderingManager).execute();
            } catch (ImageLoader.BadLoaderStateException e) {
                e.printStackTrace();
            }
            return;
        }
        switch (ActivityCodeMapping.getAction(requestCode)) {
            case SELECT_TEMPLATE:
                // Only the user-action result carries the template query string.
                if (resultCode == ActivityCodeMapping.WEBPAGE_RESULT_USER_ACTION)
                    selectTemplate(data.getStringExtra(WebWrapper.RESULT_KEY_USER_ACTION_DATA));
                break;
            case LOAD_CUSTOM_BACKGROUND:
                if (resultCode == RESULT_OK) try {
                    ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                    // Copies the first selected image into the app files directory under the
                    // custom background path, then recolours the frames in custom-background mode.
                    FileChannel in = new FileInputStream(images.get(0).path).getChannel();
                    FileChannel out = new FileOutputStream(new File(getFilesDir(), Colorizer.CUSTOM_BACKGROUND_PATH)).getChannel();
                    out.transferFrom(in, 0, in.size());
                    in.close();
                    out.close();
                    FramesColorizationTask task = new FramesColorizationTask(this);
                    task.switchMode(Colorizer.Mode.CUSTOM_BACKGROUND);
                    task.execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void withPermission(String permission, ActivityCodeMapping.Action action, int param) {
        // When the permission is already granted the action runs at once; otherwise the result
        // comes back to onRequestPermissionsResult, which decodes the action and parameter from
        // the request code.
        if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
            onPermissionGranted(action, param);
        else
            ActivityCodeMapping.requestPermissions(this, new String[] {permission}, action, param);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityCodeMapping.Action action = ActivityCodeMapping.getAction(requestCode);
        int param = ActivityCodeMapping.getActionParameter(requestCode);
        // Empty grant results are treated as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            onPermissionGranted(action, param);
        else if (action == ActivityCodeMapping.Action.MAKE_AUTOCOLLAGE && param == 1)
            loadDefaultCollageModel();
    }

    private void onPermissionGranted(ActivityCodeMapping.Action action, int param) {
        switch (action) {
            case MAKE_AUTOCOLLAGE:
                // A null XML makes the restoration start from scratch instead of restoring a saved
                // collage.
                CollageRestoration.start(this, null);
                break;
            case START_INLINE_CAMERA:
                // param is the slot ID packed by onCameraClick.
                cameraManager.startCamera(Static.getCollage().selectPhotoslot(param));
                break;
            case SHOW_EXPORT_LAYOUT:
                panelViewFlipper.setDisplayedChild(EXPORT_PANEL);
                break;
        }
    }

    /**
     * Shows the panel whose index is the tag of the clicked button.
     */
    public void showPanel(View view) {
        // The tag must be a String holding an integer, or parsing throws.
        panelViewFlipper.setDisplayedChild(Integer.parseInt((String) view.getTag()));
    }

    public void onTemplatesClick(View view) {
        WebWrapper.browse(this, OFFLINE_TEMPLATES_PAGE, ONLINE_TEMPLATES_PAGE);
    }

    /**
     * Loads the model the templates page names ("pack=...&model=..."); a pack given with its
     * version and zip location is downloaded first when missing or out of date.
     */
    private void selectTemplate(String data) {
        // The "?" prefix makes Uri read data as a query: "pack=basic&model=quad" gives pack
        // "basic" and model "quad".
        Uri query = Uri.parse("?" + data);
        String pack = query.getQueryParameter("pack");
        String zip = query.getQueryParameter("zip");
        AnalyticsHelper.makeAnalyticsEvent(tracker, AnalyticsHelper.CATEGORY_INPUT, AnalyticsHelper.LOAD_TEMPLATE, data);
        TemplateManager templateManager = new TemplateManager(this);
        // When zip is given, a version parameter holding an integer is required too.
        if (zip != null && !templateManager.isPackUpToDate(pack, Integer.parseInt(query.getQueryParameter("version")))) {
            templateManager.invalidatePack(pack);
            downloadingTemplate = data;
            // The download URL is the server base plus the zip path, stored under the pack name
            // plus ".zip".
            new FileDownloader(this, this).execute(AppServerConnection.getInstance().getServer() + zip, pack + ".zip");
        } else
            loadTemplate(pack, query.getQueryParameter("model"));
    }

    @Override
    public void onFileDownloadStarted() {
        // Progress 0 opens the waiting dialog.
        setWaitingDialogProgress(0);
    }

    @Override
    public void onFileDownloadSizeGot(int totalBytes) {
        downloadSize = totalBytes;
    }

    @Override
    public void onFileDownloadProgress(int downloadedBytes) {
        // Capped at 99 so progress alone never closes the dialog: 512000 of 2048000 bytes gives
        // 25.
        if (downloadSize > 0) setWaitingDialogProgress(Math.min(99, downloadedBytes * 100 / downloadSize));
    }

    @Override
    public void onFileDownloadSuccess(FileDownloader downloader, String storedAs) {
        setWaitingDialogProgress(100);
        Uri query = Uri.parse("?" + downloadingTemplate);
        String pack = query.getQueryParameter("pack");
        try {
            TemplateManager templateManager = new TemplateManager(this);
            templateManager.parseZip(storedAs, pack, true);
            templateManager.save();
            // Returns only when the template loads; a parse, save or load failure falls through to
            // the failure toast.
            if (loadTemplate(pack, query.getQueryParameter("model"))) return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        showTipToastMessage(getString(R.string.download_failed));
    }

    @Override
    public void onFileDownloadFailed(FileDownloader downloader) {
        setWaitingDialogProgress(100);
        showTipToastMessage(getString(R.string.download_failed));
    }

    public void onAutocollageClick(View view) {
        AnalyticsHelper.makeAnalyticsEvent(tracker, AnalyticsHelper.CATEGORY_INPUT, AnalyticsHelper.AUTOCOLLAGE, null);
        beginAutocollage(false);
    }

    /**
     * Opens the align page for the selected slot holding a photo.
     */
    public void onAlignClick(View view) {
        // Nothing happens without a collage, a selected slot and a photo loaded into it.
        Photoslot slot = Static.hasCollage() ? Static.selectedPhotoslot() : null;
        if (slot == null || !slot.isPhotoLoaded()) return;
        // the slot photo is drawn into an Android bitmap of its own size
        Bitmap photo = slot.getPhotoLayer().getBitmap();
        AndroidBitmap image = AndroidBitmap.createColorBitmap(Static.getContext(), photo.getWidth(), photo.getHeight());
        // The photo is set on the preview layer only while the renderer writes it into the new
        // bitmap, then the layer is cleared.
        Static.getEffectPreviewLayer().setBitmap(photo);
        Static.getEffectPreviewRenderer().setOutput(image);
        Static.getEffectPreviewRenderer().execute();
        Static.getEffectPreviewLayer().setBitmap(null);
        photoAligningView.setImageBitmap(image.getBitmap(), true);
        // Child 1 is the align page; child 0 is the collage view that the done and back handlers
        // return to.
        globalViewFlipper.setDisplayedChild(1);
        aligningImageViewListener.prepare(photoAligningView, slot);
    }

    public void onAlignAutoClick(View view) {
        aligningImageViewListener.autoAlign(photoAligningView);
    }

    public void onAlignDoneClick(View view) {
        Photoslot slot = Static.selectedPhotoslot();
        // The viewport chosen on the align page is mapped back to a transform of the slot photo
        // and saved into the collage state.
        slot.getPhotoLayer().setImageTransform(aligningImageViewListener.retrieveMapping(
                photoAligningView.getViewportMapping(), slot.getPhotoLayer().getBitmap()));
        Static.getCollage().stateSaveImageTransform(slot);
        renderingManager.draw(true);
        globalViewFlipper.setDisplayedChild(0);
    }

    public void onAlignBackClick(View view) {
        globalViewFlipper.setDisplayedChild(0);
    }

    public void onFrameColorClick(View view) {
        FramesColorizationTask task = new FramesColorizationTask(this);
        task.switchColor(Color.parseString((String) view.getTag()));
        task.execute();
    }

    public void onFrameMotifClick(View view) {
        FramesColorizationTask task = new FramesColorizationTask(this);
        // The tag must match a Mode constant name exactly, or valueOf throws.
        task.switchMode(Colorizer.Mode.valueOf((String) view.getTag()));
        task.execute();
    }

    public void onCustomBackgroundClick(View view) {
        ActivityCodeMapping.startActivityForResult(this, new Intent(this, AlbumSelectActivity.class).putExtra("limit", 1),
                ActivityCodeMapping.Action.LOAD_CUSTOM_BACKGROUND);
    }

    public void onExportClick(View view) {
        // The export panel opens only once write permission is held.
        withPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, ActivityCodeMapping.Action.SHOW_EXPORT_LAYOUT, 0);
    }

    /**
     * Renders the collage at its full size.
     */
    private android.graphics.Bitmap renderCollage() {
        Collage collage = Static.getCollage();
        // Rendered at the collage's own size, not the screen size.
        AndroidBitmap image = AndroidBitmap.createColorBitmap(Static.getContext(), collage.getWidth(), collage.getHeight());
        renderingManager.renderImage(image);
        return image.getBitmap();
    }

    private void exportFailed(IOException e) {
        e.printStackTrace();
        showTipToastMessage(getString(R.string.storagedir_create_fail));
    }

    public void onSaveClick(View view) {
        try {
            imageExporter.saveImageToDevice(renderCollage());
            AnalyticsHelper.makeAnalyticsEvent(tracker, AnalyticsHelper.CATEGORY_SHARE, AnalyticsHelper.SAVE_TO_FILE_CLICK, null);
        } catch (IOException e) {
            exportFailed(e);
        }
    }

    public void onShareClick(View view) {
        try {
            imageExporter.dispatchShareIntent(renderCollage(), this, getString(R.string.outgoing_text));
            AnalyticsHelper.makeAnalyticsEvent(tracker, AnalyticsHelper.CATEGORY_SHARE, AnalyticsHelper.SHARE_VIA_CLICK, null);
        } catch (IOException e) {
            exportFailed(e);
        }
    }

    public void onEmailClick(View view) {
        try {
            imageExporter.sendViaEmail(renderCollage(), this);
            AnalyticsHelper.makeAnalyticsEvent(tracker, AnalyticsHelper.CATEGORY_SHARE, AnalyticsHelper.SHARE_TO_X_CLICK + "e-mail", null);
        } catch (IOException e) {
            exportFailed(e);
        }
    }

    /**
     * Shares to the app whose package is the tag of the clicked button.
     */
    public void onShareToAppClick(View view) {
        String app = (String) view.getTag();
        try {
            // The event is logged only when shareToX reports success.
            if (imageExporter.shareToX(renderCollage(), app, this, getString(R.string.outgoing_text)))
                AnalyticsHelper.makeAnalyticsEvent(tracker, AnalyticsHelper.CATEGORY_SHARE, AnalyticsHelper.SHARE_TO_X_CLICK + app, null);
        } catch (IOException e) {
            exportFailed(e);
        }
    }

    public void onCameraClick(View view) {
        Photoslot slot = Static.selectedPhotoslot();
        withPermission(android.Manifest.permission.CAMERA, ActivityCodeMapping.Action.START_INLINE_CAMERA,
                slot == null ? 0 : slot.getPhotoslotID());
    }

    public void onCameraShutterClick(View view) {
        cameraManager.takePicture(this);
    }

    public void onCameraSwitchClick(View view) {
        cameraManager.switchCamera();
    }

    public void onCameraCloseClick(View view) {
        cameraManager.stopCamera();
    }

    @Override
    public void onCameraStartPreview() {
        panelViewFlipper.setDisplayedChild(CAMERA_PANEL);
        setViewVisibility(R.id.buttonCameraSwitch, cameraManager.canSwitchCamera());
    }

    @Override
    public void onCameraStopPreview() {
        panelViewFlipper.setDisplayedChild(MAIN_PANEL);
    }

    @Override
    public void onCameraPictureTaken(boolean success, List<Photoslot> photoslots) {
        if (success) {
            for (Photoslot slot : photoslots) {
                // Each filled slot's photo is recorded under PHOTOSLOT_IMAGE plus its ID plus
                // ".jpg".
                Static.getCollage().stateAddPhotoToPhotoslot(slot, LoadPhotoTask.PHOTOSLOT_IMAGE + slot.getPhotoslotID() + ".jpg");
                Static.getCollage().stateSaveImageTransform(slot);
            }
        } else
            showTipToastMessage(getString(R.string.camera_failed));
        // The camera is stopped, the collage saved and the view redrawn whether or not the picture
        // succeeded.
        cameraManager.stopCamera();
        Static.saveCollageXml(getFilesDir());
        renderingManager.draw(true);
    }
}
