/*
 * Installed as the default handler for uncaught exceptions, it builds a text report and then stops
 * the process. The report holds the application id, version, build type and each exception in the
 * cause chain with its stack frames. It is passed in an intent to BugReportSending, and the
 * process exits. That activity shows a crash dialog and saves the current collage XML. If the user
 * agrees, it posts the report. With either answer, it starts the main activity again and exits.
 */
package xyz.quaverex.picturejam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Window;

import xyz.quaverex.picturejam.IOControl.HTTPPost;

/**
 * An uncaught exception handler to force exit the application if anything unpredictable is going on.
 * Passes the stacktrace to an activity that sends it to the bug-collecting server if the user agrees.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String REPORT_RECEIVER_URL = "https://crashreports.example/service/bugmaster/";
	private static final String INTENT_ACTION_SEND_REPORT = "xyz.quaverex.SEND_BUG_REPORT";
	private static final String REPORT_KEY = "report";
	/**
	 * Sent as the id parameter with each report.
	 */
	private static final int REPORT_SENDER_ID = 1;

	private final Context context;


	/**
	 * Installs an uncaught exception handler
	 * @param context The Android Context to pass to the handler
	 */
	public static void use(Context context)
	{
		// Applies to all threads and replaces any default handler set earlier.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context));
	}


	private ExceptionHandler(Context context)
	{
		this.context = context;
	}


	@Override
	public void uncaughtException(Thread thread, Throwable exception)
	{
		String NL = System.getProperty("line.separator");
		final StringBuilder report = new StringBuilder("Exception caught.").append(NL);
		report.append("App info: ").append(BuildConfig.APPLICATION_ID)
				.append(" version ").append(BuildConfig.VERSION_NAME)
				.append(" (").append(Integer.toString(BuildConfig.VERSION_CODE)).append("), ")
				.append(BuildConfig.BUILD_TYPE)
				.append(" ").append("FULL").append(NL);
		report.append(NL);

		// Walks from the thrown exception to its root cause. Each link is printed to standard
		// error and appended with its class, message and stack frames.
		for (Throwable throwable = exception; throwable != null; throwable = throwable.getCause()) {
			throwable.printStackTrace();
			report.append(NL).append(NL).append(throwable.getClass().getCanonicalName());
			if (throwable.getMessage() != null)
				report.append(": ").append(throwable.getLocalizedMessage());
			report.append(NL);
			for (StackTraceElement element : throwable.getStackTrace()) {
				report.append(element.toString()).append(NL);
			}
		}

		Intent intent = new Intent();
		intent.putExtra(REPORT_KEY, report.toString());
		intent.setAction(INTENT_ACTION_SEND_REPORT);
		// Needed to start an activity from a context that may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		// Ends the process right after handing off the report, so the crashed state is never
		// resumed.
		System.exit(1);
	}


	public static class BugReportSending extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Touching outside the window does not finish the activity, so the user must press one
			// of the buttons.
			setFinishOnTouchOutside(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.CustomDialogStyle));

			// setting title, message and buttons
			builder.setTitle(getString(R.string.crash_notification));
			builder.setMessage(getString(R.string.crash_message));
			DialogListener dialogListener = new DialogListener();
			builder.setPositiveButton(getString(R.string.crash_allow_button), dialogListener);
			builder.setNegativeButton(getString(R.string.crash_disallow_button), dialogListener);

			AlertDialog dialog = builder.create();
			dialog.show();

			// save the current collage XML to the files directory
			Static.saveCollageXml(getFilesDir());
		}


		private class DialogListener implements DialogInterface.OnClickListener {

			public void onClick(DialogInterface dialog, int i) {
				// Only the positive button sends the report; both buttons restart the main
				// activity and exit.
				if (i == DialogInterface.BUTTON_POSITIVE) {

					HTTPPost req = new HTTPPost();
					req.addParameter("id", REPORT_SENDER_ID);
					// The report text comes from the extra set in uncaughtException.
					req.addParameter("data", getIntent().getExtras().getString(REPORT_KEY));
					req.send(REPORT_RECEIVER_URL);
				}
				Intent intent = new Intent(BugReportSending.this, MainWorkActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				BugReportSending.this.startActivity(intent);

				System.exit(1);
			}
		}
	}

}
