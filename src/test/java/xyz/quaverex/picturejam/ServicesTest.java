/*
 * Tests the app's outgoing services against the server object each test inherits, which records
 * posted forms and serves configuration values: feedback posts, crash reports after an uncaught
 * exception, the install referrer carried into the store link, and fetching and keeping the remote
 * configuration. Dialogs are answered through the latest shown dialog, and each press idles the
 * main looper so the work it posts runs before the checks. The crash test keeps ExitTrap installed
 * for its whole run and removes it afterwards, because either answer to the report dialog ends in
 * System.exit.
 */
package xyz.quaverex.picturejam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;

import server.ContentServer;
import xyz.quaverex.picturejam.IOControl.WebWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback, crash reports, install referrer and remote configuration, against the server stand-in. */
public class ServicesTest extends AppTestBase {

    /** Turns System.exit into a SecurityException, so the test goes on after the app's exit. */
    private static class ExitTrap extends SecurityManager {
        /**
         * Allows every other check, so only exit is stopped.
         */
        @Override public void checkPermission(Permission permission) {}
        /**
         * The exception is thrown in the thread calling System.exit, here the main looper during
         * pressDialogButton.
         */
        @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    }

    /** The templates page as the main activity's button opens it. */
    private WebWrapper.WebActivity openTemplatesPage(MainWorkActivity main) {
        main.findViewById(R.id.buttonTemplates).performClick();
        // The templates page is started for a result; only its intent is used, to build the page
        // directly.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(WebWrapper.WebActivity.class, intent).setup().get();
    }

    private void pressDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the click's posted work; an exception thrown there reaches the caller, which the
        // crash test relies on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackIsPostedOnlyWithAMessage() throws Exception {
        WebWrapper.WebActivity page = openTemplatesPage(startApp());
        page.findViewById(R.id.buttonFeedback).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_email)).setText("ann@mail.example");
        ((EditText) dialog.findViewById(R.id.user_message)).setText("Nice & f\u00fcn = 100%");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // waitForPosts waits up to the timeout for the given number of posts and returns those
        // received.
        ContentServer.Post post = server.waitForPosts(1, 5000).get(0);
        assertEquals("feedback.example", post.host);
        assertEquals("1", post.fields.get("id"));
        // The data field is the sender line, a blank line and the message; the ampersand, equals
        // sign, percent sign and ü arrive unchanged, so the form encoding round-trips.
        assertEquals("From: ann@mail.example\n\nNice & f\u00fcn = 100%", post.fields.get("data"));

        page.findViewById(R.id.buttonFeedback).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_email)).setText("ann@mail.example");
        // No message this time: no second post arrives within a second.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, server.waitForPosts(2, 1000).size());
    }

    @Test
    public void crashReportIsPostedOnlyWhenAllowedAndTheAppRestarts() throws Exception {
        MainWorkActivity main = startApp();
        // Installed before the crash so the app's exit after the report dialog throws instead of
        // ending the JVM.
        System.setSecurityManager(new ExitTrap());
        try {
            // An uncaught exception on a plain thread reaches the app's uncaught-exception
            // handling, which starts the report activity checked below.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("broken worker", new IOException("disk full"));
            });
            worker.start();
            worker.join();
            Intent report = shadowOf(main).getNextStartedActivity();
            // The intent is resolved to see which activity it would open.
            assertEquals(ExceptionHandler.BugReportSending.class.getName(),
                    app.getPackageManager().resolveActivity(report, 0).activityInfo.name);

            // Declining runs first, so its check for zero posts cannot count the post of the
            // allowed report.
            for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                ExceptionHandler.BugReportSending sending =
                        Robolectric.buildActivity(ExceptionHandler.BugReportSending.class, report).setup().get();
                // Either answer ends in System.exit, which ExitTrap turns into this exception.
                assertThrows(SecurityException.class, () -> pressDialogButton(which));
                assertEquals(MainWorkActivity.class.getName(),
                        shadowOf(sending).getNextStartedActivity().getComponent().getClassName());
                boolean allowed = which == DialogInterface.BUTTON_POSITIVE;
                // Declined waits a second and expects no post; allowed waits up to ten seconds for
                // one.
                assertEquals(allowed ? 1 : 0, server.waitForPosts(1, allowed ? 10000 : 1000).size());
            }
        } finally {
            // Removed in finally so later tests in the same JVM exit normally even if a check
            // above fails.
            System.setSecurityManager(null);
        }
        ContentServer.Post post = server.posts().get(0);
        assertEquals("crashreports.example", post.host);
        assertEquals("1", post.fields.get("id"));
        // The posted data holds both the exception and its cause.
        assertTrue(post.fields.get("data").contains("java.lang.IllegalStateException: broken worker"));
        assertTrue(post.fields.get("data").contains("java.io.IOException: disk full"));
    }

    @Test
    public void installReferrerGoesIntoTheStoreLink() throws Exception {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dmail%26utm_campaign%3Dspring"));
        // The broadcast is sent before the app starts; the idle delivers it.
        shadowOf(Looper.getMainLooper()).idle();
        WebWrapper.WebActivity page = openTemplatesPage(startApp());
        page.findViewById(R.id.getAdFreeButton).performClick();
        // The link names the full package and keeps the received referrer fields, still encoded,
        // adding utm_content for this button before utm_campaign.
        assertEquals("market://details?id=xyz.quaverex.picturejam.full&referrer=utm_source%3Dnews"
                        + "%26utm_medium%3Dmail%26utm_content%3Dremove_ads_button%26utm_campaign%3Dspring",
                shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void staleConfigurationIsFetchedAndAFreshOneIsKept() throws Exception {
        // a new process: the configuration singleton of an earlier test in this sandbox is gone
        Field instance = RemoteAppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next use build the configuration again.
        instance.set(null, null);
        // The server now serves a value the app has not stored.
        server.config.put(RemoteAppConfig.WEB_TOP_BANNER_ID, "ca-app-pub-1/7");
        MainWorkActivity main = startApp();
        WebWrapper.WebActivity page = openTemplatesPage(main);
        // The value is loaded in the background, so the test polls until the page sees it.
        waitUntil(() -> "ca-app-pub-1/7".equals(page.getAppConfigString(RemoteAppConfig.WEB_TOP_BANNER_ID)));

        // The server value changes while the stored configuration is still fresh.
        server.config.put(RemoteAppConfig.WEB_TOP_BANNER_ID, "ca-app-pub-1/8");
        WebWrapper.WebActivity again = openTemplatesPage(main);
        settle();
        // The second page still gets the first value: a fresh configuration is not fetched again.
        assertEquals("ca-app-pub-1/7", again.getAppConfigString(RemoteAppConfig.WEB_TOP_BANNER_ID));
    }
}
