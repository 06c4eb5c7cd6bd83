/*
 * Writes a collage bitmap to a JPEG or PNG file and passes it to other apps: through a chooser,
 * directly to the first installed app whose package matches a given name, through email clients,
 * or into the gallery. createJpegFileForExport picks a folder by falling back through four
 * candidate directories and names the file with a fixed temporary name for sharing or a timestamp
 * for saving. Each share path first writes the bitmap to that file, then sends its file URI in an
 * ACTION_SEND intent. Failure to create the file is shown as a toast or only logged, depending on
 * the method.
 */
package xyz.quaverex.picturejam.IOControl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import xyz.quaverex.picturejam.R;

public class ImageExporter {

    /**
     * Used for toasts and the gallery broadcast; the share methods use the activity passed to them
     * instead.
     */
    private Activity activity;

    /**
     * Package names of sharing apps, meant as the packageName argument of shareToX.
     */
    public static final String GOOGLEPLUS_APP = "com.google.android.apps.plus";
    public static final String HANGOUTS_APP = "com.google.android.talk";
    public static final String FACEBOOK_MESSENGER_APP = "com.facebook.orca";
    public static final String TELEGRAM_APP = "org.telegram.messenger";
    public static final String WHATSAPP_APP = "com.whatsapp";
    public static final String FACEBOOK_APP = "com.facebook.katana";
    public static final String INSTAGRAM_APP = "com.instagram.android";
    public static final String VKONTAKTE_APP = "com.vkontakte.android";

    public static final String EXPORT_FOLDER = "PictureJam";
    /**
     * Every share reuses this name, so each share overwrites the previous temporary image.
     */
    public static final String TEMPORARY_FILE_NAME = "My_PictureJam_Collage";


    public ImageExporter(Activity activity) {
        this.activity = activity;
    }

    //share given image towards chosen application with given message
    public void dispatchShareIntent(Bitmap imageToShare, Activity shareActivity, String messageToShare) throws IOException {

        //creates temporary file for sharing
        File imageFile = null;
        // createJpegFileForExport may also return null without throwing when no folder can be
        // made; sharing is skipped in both cases.
        try {
            imageFile = createJpegFileForExport(true);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(shareActivity, "Failed to create exporting image.", Toast.LENGTH_SHORT).show();
        }

        //sharing workflow - launch send intent if file successfully created
        if (imageFile != null) {
            // Written as JPEG at quality 98; the file URI goes in EXTRA_STREAM and the message in
            // EXTRA_TEXT.
            saveToFile(imageToShare, imageFile, false);
            Uri uriToImage = Uri.fromFile(imageFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
            shareIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
            shareActivity.startActivity(Intent.createChooser(shareIntent, shareActivity.getString(R.string.share_via)));
        }
    }

    //creates and returns jpg file that will contain current collage image
    private File createJpegFileForExport(boolean isTemporaryFile) throws IOException {

        // The timestamp names only saved files; temporary ones become My_PictureJam_Collage.jpg.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH).format(new Date());
        String imageFileName = (isTemporaryFile ? ImageExporter.TEMPORARY_FILE_NAME : "PictureJam_" + timeStamp) + ".jpg";
        File imageFile = null;

        //trying to create public directory and save there
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), EXPORT_FOLDER);

        //if directory doesn't exist, try create it
        if (!storageDir.exists() && !storageDir.mkdirs()) {

            //if failed create app's public directory, try the public pictures directory itself
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!storageDir.exists() && !storageDir.mkdirs()) {

                //if failed, try app's directory inside the data directory
                storageDir = new File(Environment.getDataDirectory().getAbsolutePath(), EXPORT_FOLDER);
                if (!storageDir.exists() && !storageDir.mkdirs()) {

                    //if failed again, save to data directory itself
                    storageDir = Environment.getDataDirectory();
                    if (!storageDir.exists() && !storageDir.mkdirs()) {

                        //failed to save image, show toast with warning
                        Toast.makeText(activity,
                                activity.getString(R.string.storagedir_create_fail),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Only a path is built here; the file itself is created when saveToFile
                        // opens it.
                        imageFile = new File(storageDir, imageFileName);
                    }
                } else {
                    imageFile = new File(storageDir, imageFileName);
                }
            } else {
                imageFile = new File(storageDir, imageFileName);
            }
        } else {
            imageFile = new File(storageDir, imageFileName);
        }

        // Null only when all four candidate folders failed, after the warning toast.
        return imageFile;
    }

    //saves bitmap to given location, as .png if preserving transparency, as .jpg otherwise
    public static void saveToFile(Bitmap imageToSave, File targetFile, boolean preserveTransparency) throws IOException {

        // Creates the new and empty target file
        FileOutputStream out = new FileOutputStream(targetFile);
        try {
            // PNG ignores the quality value and keeps alpha; JPEG uses quality 98 and drops alpha.
            if(preserveTransparency) {
                imageToSave.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                imageToSave.compress(Bitmap.CompressFormat.JPEG, 98, out);
            }
        }
        finally {
            // The stream is closed even if compress throws.
            out.close();
        }
    }

    //share given image towards chosen application with given message
    public boolean shareToX(Bitmap imageToShare, String packageName, Activity shareActivity, String messageToShare) throws IOException {

        //creates temporary file for sharing
        File imageFile = null;
        try {
            imageFile = createJpegFileForExport(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //sharing workflow!
        if (imageFile != null) {
            saveToFile(imageToShare, imageFile, false);
            Uri uriToImage = Uri.fromFile(imageFile);
            Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
            targetShareIntent.setType("image/*");
            // Lists activities able to receive an image send; matching below is by substring, so
            // packageName matches any package containing it and the first in PackageManager's
            // order wins.
            List<ResolveInfo> resInfo = shareActivity.getPackageManager().queryIntentActivities(targetShareIntent, 0);

            // if xApp is found in resInfo (list of installed share apps)
            for (int i = 0; i < resInfo.size(); i++) {
                // Extract the target activity
                ResolveInfo ri = resInfo.get(i);
                String currentPackageName = ri.activityInfo.packageName;
                if (currentPackageName.contains(packageName)) {

                    //start xApp intent
                    Intent shareIntent = new Intent();
                    // An explicit component opens the matched app without a chooser.
                    shareIntent.setComponent(new ComponentName(currentPackageName, ri.activityInfo.name));
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
                    shareActivity.startActivity(shareIntent);

                    return true;
                }
            }
        }
        // False when no file could be made or no matching app is installed.
        return false;
    }

    //add given file to device gallery app (make it available)
    private void galleryAddPic(File imageFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);
    }

    //save current collage to device public directory
    public void saveImageToDevice(Bitmap collageImage) throws IOException {
        // Unlike the share methods, an IOException from file creation here reaches the caller.
        File imageFileToSave = createJpegFileForExport(false);
        saveToFile(collageImage, imageFileToSave, false);
        galleryAddPic(imageFileToSave);
    }

    //send collage image via email
    public void sendViaEmail(Bitmap imageToShare, Activity shareActivity) throws IOException {
        //creates temporary file for sharing
        File imageFile = null;
        try {
            imageFile = createJpegFileForExport(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (imageFile != null) {

            // saving image to temporary jpg file
            saveToFile(imageToShare, imageFile, false);
            Uri uriToImage = Uri.fromFile(imageFile);

            PackageManager pm = shareActivity.getPackageManager();
            // The mailto SENDTO query finds only email clients; each one then gets an explicit
            // ACTION_SEND intent of type message/rfc822 carrying the image, subject and text.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(emailIntent, PackageManager.GET_RESOLVED_FILTER);
            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
            for (ResolveInfo resolveInfo : resolveInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                Intent intent = new Intent();
                intent.setPackage(packageName);
                intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_STREAM, uriToImage);
                intent.putExtra(Intent.EXTRA_SUBJECT, shareActivity.getString(R.string.default_email_subject));
                intent.putExtra(Intent.EXTRA_TEXT, shareActivity.getString(R.string.outgoing_text));
                // LabeledIntent keeps each client's own label and icon in the chooser.
                intentList.add(new LabeledIntent(intent, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon));
            }

            try {
                // The last intent becomes the chooser's main target and the rest are added as
                // initial intents; with no email client the list is empty, remove(-1) throws and
                // the toast is shown instead.
                Intent openInChooser = Intent.createChooser(intentList.remove(intentList.size()-1), shareActivity.getString(R.string.email_export_label));
                LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                shareActivity.startActivity(openInChooser);
            } catch (Exception e) {
                Toast.makeText(shareActivity, shareActivity.getString(R.string.no_email_notification), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
