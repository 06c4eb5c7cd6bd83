/*
 * Builds the main work screen: it inflates the layout, looks up its views in onViewCreated, and
 * wires them up in onActivityCreated, which Android calls afterwards. That wiring hides share
 * buttons for apps that cannot receive images, and hands the flippers and aligning view to
 * MainWorkActivity. It also attaches adjustment listeners to the seek bars and binds the collage
 * display to the rendering manager. Finally it either reuses a collage already held in Static or
 * restores one from the saved project XML, starts an automatic collage, or falls back to the
 * default model.
 */
package xyz.quaverex.picturejam;

import Beatmup.Visual.AndroidGLDisplay;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import java.util.List;

import xyz.quaverex.picturejam.Autocollage.NotificationReceiver;
import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.IOControl.ImageExporter;

public class MainWorkActivityFragment extends Fragment {

    private ViewFlipper panelViewFlipper;
    private ViewFlipper globalViewFlipper;
    private AndroidGLDisplay mainCollageDisplay;
    private AnimatedImageView photoAligningView;

    private SeekBar cornerRoundingSeekBar;
    private SeekBar frameThicknessSeekBar;
    private SeekBar frameSlopeSeekBar;
    private SeekBar brightnessAdjustSeekBar;
    private SeekBar saturationAdjustSeekBar;
    private SeekBar hueAdjustSeekBar;

    private ImageButton getFullButton;
    private FrameLayout adBannerLayout;

    private ImageButton facebookButton;
    private ImageButton vkontakteButton;
    private ImageButton instagramButton;
    private ImageButton telegramButton;
    private ImageButton hangoutsButton;
    private ImageButton googleplusButton;
    private ImageButton fbmessengerButton;
    private ImageButton whatsappButton;

    public MainWorkActivityFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_work, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        adBannerLayout = (FrameLayout)view.findViewById(R.id.adViewMain);
        globalViewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipperMainAlignRate);
        panelViewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
        mainCollageDisplay = (AndroidGLDisplay) view.findViewById(R.id.collageView);
        photoAligningView = (AnimatedImageView) view.findViewById(R.id.photoAligningImageView);

        cornerRoundingSeekBar = (SeekBar) view.findViewById(R.id.cornerRoundingSeekBar);
        frameThicknessSeekBar = (SeekBar) view.findViewById(R.id.frameThicknessSeekBar);
        frameSlopeSeekBar = (SeekBar) view.findViewById(R.id.frameSlopeSeekBar);

        brightnessAdjustSeekBar = (SeekBar) view.findViewById(R.id.brightnessAdjustSeekBar);
        saturationAdjustSeekBar = (SeekBar) view.findViewById(R.id.saturationAdjustSeekBar);
        hueAdjustSeekBar = (SeekBar) view.findViewById(R.id.hueAdjustSeekBar);

        getFullButton = (ImageButton) view.findViewById(R.id.getAdFreeButton2);
        // The upgrade button is hidden every time the view is created.
        getFullButton.setVisibility(View.GONE);
        
        facebookButton = (ImageButton) view.findViewById(R.id.buttonFacebook);
        vkontakteButton = (ImageButton) view.findViewById(R.id.buttonVkontakte);
        instagramButton = (ImageButton) view.findViewById(R.id.buttonInstagram);
        hangoutsButton = (ImageButton) view.findViewById(R.id.hangoutsButton);
        telegramButton = (ImageButton) view.findViewById(R.id.telegramButton);
        googleplusButton = (ImageButton) view.findViewById(R.id.googleplusButton);
        fbmessengerButton = (ImageButton) view.findViewById(R.id.fbmessengerButton);
        whatsappButton = (ImageButton) view.findViewById(R.id.whatsappButton);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        MainWorkActivity mwActivity = (MainWorkActivity) getActivity();

      // Asks the package manager for every activity that accepts a send intent for an image of any
      // type. The result is the list that each share button is checked against.
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("image/*");

      List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(sendIntent, 0);

      // A share button stays visible only if some send handler's package name contains the
      // matching ImageExporter app string.
      if (!isAppInstalled(resInfo, ImageExporter.INSTAGRAM_APP))
      {
          instagramButton.setVisibility(View.GONE);
      }

      if (!isAppInstalled(resInfo, ImageExporter.FACEBOOK_APP))
      {
          facebookButton.setVisibility(View.GONE);
      }

      if (!isAppInstalled(resInfo, ImageExporter.WHATSAPP_APP))
      {
          whatsappButton.setVisibility(View.GONE);
      }

      if (!isAppInstalled(resInfo, ImageExporter.TELEGRAM_APP))
      {
          telegramButton.setVisibility(View.GONE);
      }

      if (!isAppInstalled(resInfo, ImageExporter.HANGOUTS_APP))
      {
          hangoutsButton.setVisibility(View.GONE);
      }

      if (!isAppInstalled(resInfo, ImageExporter.GOOGLEPLUS_APP))
      {
          googleplusButton.setVisibility(View.GONE);
      }

      if (!isAppInstalled(resInfo, ImageExporter.FACEBOOK_MESSENGER_APP))
      {
          fbmessengerButton.setVisibility(View.GONE);
      }

      if (!isAppInstalled(resInfo, ImageExporter.VKONTAKTE_APP))
      {
          vkontakteButton.setVisibility(View.GONE);
      }

        // The ad banner is hidden unconditionally.
        adBannerLayout.setVisibility(View.GONE);

        // The aligning view reports gestures to the activity's listener, and the activity keeps a
        // reference to the view to drive photo alignment.
        photoAligningView.actionListener = mwActivity.getAligningImageViewListener();
        photoAligningView.setRotationEnabled(true);
        photoAligningView.setPadding(0.25f);       // 0.25 * window width or height from each side
        mwActivity.setPhotoAligningView(photoAligningView);

        mwActivity.setPanelViewFlipper(panelViewFlipper);
        mwActivity.setGlobalViewFlipper(globalViewFlipper);

        // Every seek bar listener receives the same rendering manager, so each change is applied
        // to the collage it is currently drawing.
        cornerRoundingSeekBar.setOnSeekBarChangeListener(new CornerRadiusChangingListener(mwActivity.getRenderingManager()));
        frameThicknessSeekBar.setOnSeekBarChangeListener(new BorderWidthChangingListener(mwActivity.getRenderingManager()));
        frameSlopeSeekBar.setOnSeekBarChangeListener(new BorderSlopeChangingListener(mwActivity.getRenderingManager()));
        brightnessAdjustSeekBar.setOnSeekBarChangeListener(new CollageAdjustmentChangingListener(mwActivity.getRenderingManager(), CollageAdjustmentChangingListener.AdjustmentParameter.BRIGHTNESS));
        saturationAdjustSeekBar.setOnSeekBarChangeListener(new CollageAdjustmentChangingListener(mwActivity.getRenderingManager(), CollageAdjustmentChangingListener.AdjustmentParameter.SATURATION));
        hueAdjustSeekBar.setOnSeekBarChangeListener(new CollageAdjustmentChangingListener(mwActivity.getRenderingManager(), CollageAdjustmentChangingListener.AdjustmentParameter.HUE));

        // The saved project is read before branching, but it is used only when Static holds no
        // collage.
        String projectXml = Static.restoreCollageXml(getActivity().getFilesDir());
        RenderingManager renderingManager = mwActivity.getRenderingManager();

        // The display is bound before any collage is set or restored, so the collage is shown on
        // it as soon as it is loaded.
        renderingManager.bindDisplay(mainCollageDisplay);
        // A collage kept in Static (for example across activity re-creation) is reused as is, and
        // only its zoom limits and adjustments are reapplied.
        if (Static.hasCollage()) {
            Collage restoreCollage = Static.getCollage();
            renderingManager.setCollage(restoreCollage);
            mwActivity.setCollagePreviewZoomConstraints();
            mwActivity.reapplyCollageAdjustments(restoreCollage);

            // Frame editing buttons are shown only when the collage supports the matching colour,
            // rounding, thickness or slope change.
            mwActivity.setViewVisibility(R.id.buttonFrameColorAdjust, restoreCollage.hasColorizableSlots() || restoreCollage.hasColorizableBackground());
            mwActivity.setViewVisibility(R.id.buttonFrameRoundingAdjust, restoreCollage.isCornerRadiusAdjustable());
            mwActivity.setViewVisibility(R.id.buttonFrameThicknessAdjust, restoreCollage.isBorderWidthAdjustable());
            mwActivity.setViewVisibility(R.id.buttonFrameSlopeAdjust, restoreCollage.isBorderSlopeAdjustable());

        } else {
            Intent intent = getActivity().getIntent();
            // When the activity was opened from the autocollage notification, restoration is
            // skipped so that the suggested collage is not replaced by the saved project.
            if (intent == null || !intent.getBooleanExtra(NotificationReceiver.AUTOCOLLAGE_NOTIFICATION_INTENT_FLAG, false)) {
                // attempt to restore the collage from existing project file
                try {
                    if (projectXml != null) {
                        CollageRestoration.start(mwActivity, projectXml);   // initial restoration attempt
                    } else {
                        mwActivity.beginAutocollage(true);     // no saved project, build one automatically
                    }
                } catch (Exception e) {
                    mwActivity.loadDefaultCollageModel();
                    mwActivity.showTipToastMessage(mwActivity.getString(R.string.starter_hint));
                }
            } else {
                Log.d("Picturejam", "Collage suggestion: ignoring existing XML");
            }
        }
    }

    /**
     * Matches by substring, so an app string found anywhere in a package name counts as installed.
     * The first match stops the loop, and an empty list returns false.
     */
    private static boolean isAppInstalled(List<ResolveInfo> resInfo, String appName)
  {
      boolean ret = false;

      for (int i = 0; i < resInfo.size(); i++) {

          ResolveInfo ri = resInfo.get(i);
          String packageName = ri.activityInfo.packageName;
          if (packageName.contains(appName)) {
              ret = true;
              break;
          }
      }

      return ret;
  }
}
