/*
 * Builds and shows the feedback dialog. It is themed with CustomDialogStyle and has a localized
 * title, a message and an inflated form, with send and cancel buttons that both route to one
 * listener.
 */
package xyz.quaverex.picturejam;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

public class UserFeedbackRequestDialog {
    private Activity activity;

    public UserFeedbackRequestDialog(Activity act) {
        activity = act;
    }

    public void askForUserFeedback() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // One listener serves both buttons and tells them apart by the button code.
        UserFeedbackDialogListener dialogListener = new UserFeedbackDialogListener();
        final ContextThemeWrapper dialogContext = new ContextThemeWrapper(activity, R.style.CustomDialogStyle);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(dialogContext);
        alertDialogBuilder.setTitle(activity.getString(R.string.get_opinion_notification));
        alertDialogBuilder.setMessage(activity.getString(R.string.get_opinion_message));
        alertDialogBuilder.setPositiveButton(activity.getString(R.string.send_button), dialogListener);
        alertDialogBuilder.setNegativeButton(activity.getString(R.string.cancel_button), dialogListener);
        // Inflated with no parent, since the builder attaches it to the dialog.
        View dialogView = layoutInflater.inflate(R.layout.feedback_dialog, null);
        // The form view is handed to the listener before the dialog shows, so a click can read its
        // text fields.
        dialogListener.setDialogView(dialogView);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.create().show();
    }
}
