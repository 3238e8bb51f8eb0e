/*
 * Stores a set of alert types (vibrate, LED, ring) as the decimal string of a bit mask inside a
 * ListPreference, and edits it through a multi-choice dialog rather than a single-choice list.
 * onPrepareDialogBuilder decodes the stored mask into the shared selected array, and the listener
 * updates that array as boxes are toggled. onDialogClosed then packs the array back into a mask
 * and refreshes the summary. A null value is read as mask 7, so every type starts checked.
 */
package android.alpha.core.util;

import dravenia.android.alpha.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class AlertTypesPreference extends ListPreference
{
	/**
	 * Static, so all instances share it; onPrepareDialogBuilder rewrites the first three entries
	 * before each dialog, with index 0 for vibrate, 1 for LED and 2 for ring.
	 */
	private static boolean[] selected	= new boolean[5];
	private static String[] summaries	= new String[4];

	public AlertTypesPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initSummaries(context);
	}

	// Flags: 1 = vibrate, 2 = LED, 4 = ring; a missing value means all of them
	public static String buildSummary(Context context, String value)
	{
		// Example: "5" is 1|4, so vibrate and ring are on and the summary reads the vibrate title,
		// a comma, then the ring title.
		int notifications = (value == null) ? 7 : Integer.parseInt(value);
		boolean vibrate = isFlagSet(notifications, 1);
		boolean ring = isFlagSet(notifications, 4);
		boolean led = isFlagSet(notifications, 2);
		String summary = "";
		String sep = "";

		if (vibrate)
		{
			summary += context.getString(R.string.android_core_pref_not_vibrate_title);
			sep = ", ";
		}
		if (ring)
		{
			summary += sep + context.getString(R.string.android_core_pref_not_ring_title);
			sep = ", ";
		}
		if (led)
		{
			summary += sep + context.getString(R.string.android_core_pref_not_led_title);
		}
		return summary;
	}

	private void initSummaries(Context context)
	{
		// The order must match the selected indices (vibrate, LED, ring), because the dialog pairs
		// labels and checkboxes by position.
		summaries = new String[]
		{
			context.getString(R.string.android_core_pref_not_vibrate_summary),
			context.getString(R.string.android_core_pref_not_led_summary),
			context.getString(R.string.android_core_pref_not_ring_summary)
		};
	}

	private DialogInterface.OnMultiChoiceClickListener choiceListener = new DialogInterface.OnMultiChoiceClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked)
		{
			selected[which] = isChecked;
		}
	};

	public static boolean isFlagSetInValue(String value, int flag)
	{
		return isFlagSet(Integer.parseInt(value), flag);
	}

	public void refreshSummary(Context context)
	{
		setSummary(buildSummary(context, getValue()));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (!positiveResult)
			return;
		// Each checked box adds its bit: vibrate and LED checked give 1|2 = 3, stored as "3"; no
		// boxes give "0", which buildSummary turns into an empty summary.
		int notifications = 0;

		if (selected[0])
			notifications = 1;
		if (selected[1])
			notifications |= 2;
		if (selected[2])
			notifications |= 4;

		setValue(notifications + "");
		refreshSummary(getContext());
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		String value = getValue();
		int notifications = (value == null) ? 7 : Integer.parseInt(value);
		boolean vibrate = isFlagSet(notifications, 1);
		boolean ring = isFlagSet(notifications, 4);
		boolean led = isFlagSet(notifications, 2);

		selected[0] = vibrate;
		selected[1] = led;
		selected[2] = ring;
		builder.setMultiChoiceItems(summaries, selected, choiceListener);
	}

	public static boolean isFlagSet(int value, int flag)
	{
		// True only when every bit of flag is set in value, so a multi-bit flag such as 3 needs
		// both bits.
		return (value & flag) == flag;
	}
}
