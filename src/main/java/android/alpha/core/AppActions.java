package android.alpha.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;

import dravenia.android.alpha.R;

/**
 * Drawer action that AppUtils lacks: the licences and credits text.
 */
public class AppActions {
	/**
	 * Shows the licences text as HTML in a dialog whose OK button only closes it.
	 */
	public static void showInfo(Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(Html.fromHtml(activity.getString(R.string.android_core_licenses_description)))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
