// Stand-in for AppRater's im.delight.apprater.AppRater: counts launches and days in the "app_rater" preferences and asks for a store rating once both are due.
package im.delight.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {

	private static final String PREFERENCES = "app_rater";
	private static final String KEY_DONT_SHOW = "flag_dont_show";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "first_launch_time";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Context context;
	private int daysBeforePrompt;
	private int launchesBeforePrompt;
	private String title;
	private String explanation;
	private String buttonNow;
	private String buttonLater;
	private String buttonNever;

	public AppRater(Context context) {
		this.context = context;
	}

	public void setDaysBeforePrompt(int days) {
		this.daysBeforePrompt = days;
	}

	public void setLaunchesBeforePrompt(int launches) {
		this.launchesBeforePrompt = launches;
	}

	public void setPhrases(String title, String explanation, String buttonNow, String buttonLater,
			String buttonNever) {
		this.title = title;
		this.explanation = explanation;
		this.buttonNow = buttonNow;
		this.buttonLater = buttonLater;
		this.buttonNever = buttonNever;
	}

	/**
	 * Counts this launch (the first one also stores its time) and shows the rating dialog when at
	 * least launchesBeforePrompt launches and daysBeforePrompt days since the first launch have
	 * passed. Returns the dialog shown, or null.
	 */
	public AlertDialog show() {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
			return null;
		}
		long now = System.currentTimeMillis();
		long launches = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		SharedPreferences.Editor editor = prefs.edit().putLong(KEY_LAUNCH_COUNT, launches);
		if (firstLaunch == 0) {
			firstLaunch = now;
			editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
		}
		editor.apply();
		if (launches < launchesBeforePrompt || now < firstLaunch + daysBeforePrompt * DAY) {
			return null;
		}
		final long promptedFirstLaunch = firstLaunch;
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(explanation)
				.setPositiveButton(buttonNow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
						openStorePage();
					}
				})
				// "Later" asks again one day later.
				.setNeutralButton(buttonLater, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong(KEY_FIRST_LAUNCH, promptedFirstLaunch + DAY).apply();
					}
				})
				.setNegativeButton(buttonNever, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
					}
				})
				.show();
	}

	/** The store app's page of this app, or its web page when no store app is installed. */
	private void openStorePage() {
		String packageName = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
}
