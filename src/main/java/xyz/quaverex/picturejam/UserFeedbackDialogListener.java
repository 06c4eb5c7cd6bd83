/*
 * Sends the feedback form when its positive button is pressed. The message and optional email are
 * read from the dialog view and posted with sender id 1 to a fixed URL. setDialogView must be
 * called before any click, since onClick reads the view.
 */
package xyz.quaverex.picturejam;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import xyz.quaverex.picturejam.IOControl.HTTPPost;

public class UserFeedbackDialogListener implements DialogInterface.OnClickListener {
    private static final String OPINION_RECEIVER_URL = "https://feedback.example/service/bugmaster/?op";
    private static final int OPINION_SENDER_ID = 1;

    private View dialogView;

    public void setDialogView(View dialogView) {
        this.dialogView = dialogView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The fields are looked up for every button, cancel included.
        EditText messageView = dialogView.findViewById(R.id.user_message);
        EditText emailView = dialogView.findViewById(R.id.user_email);
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                String email = emailView.getText().toString();
                String message = messageView.getText().toString();
                // An empty message sends nothing, even when an email is given.
                if (!message.isEmpty()) {
                    HTTPPost report = new HTTPPost();
                    report.addParameter("id", OPINION_SENDER_ID);
                    // A non-empty email is prefixed as a "From:" line followed by a blank line. An
                    // empty email leaves the message alone.
                    report.addParameter("data", (email.isEmpty() ? "" : "From: " + email + "\n\n")  + message);
                    report.send(OPINION_RECEIVER_URL);
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }
}
