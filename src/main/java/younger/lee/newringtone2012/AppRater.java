package younger.lee.newringtone2012;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app. It is handed the app's name and package, so its texts are built
 * here. Every call is counted; from the third on, unless the user already rated or declined, a
 * dialog offers Rate, Later and No thanks.
 */
public class AppRater {
	private static final String PREFS_NAME = "apprater";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String DONT_SHOW_AGAIN = "dontshowagain";
	private static final int LAUNCHES_UNTIL_PROMPT = 3;

	public static void app_launched(Context context, String appName, String packageName) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Once the user rated or declined, calls are no longer counted.
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			return;
		}
		long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		// The count is stored before the check, so the calls count 1, 2, 3 and the third one
		// prompts.
		prefs.edit().putLong(LAUNCH_COUNT, launchCount).commit();
		// "Later" stores nothing, so every call from the third on prompts again until Rate or No
		// thanks is chosen.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
			showRateDialog(context, appName, packageName, prefs);
		}
	}

	private static void showRateDialog(final Context context, String appName,
			final String packageName, final SharedPreferences prefs) {
		new AlertDialog.Builder(context)
				.setTitle("Rate " + appName)
				.setMessage("If you enjoy using " + appName
						+ ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The market: URI opens the store page of packageName.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + packageName)));
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
					}
				})
				.setNeutralButton("Later", null)
				.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
					}
				})
				.show();
	}
}
