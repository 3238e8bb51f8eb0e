/*
 * Lets the user pick any subset of a fixed list of keys, stored in a ListPreference as a
 * comma-separated string. Each key's label comes from a string resource whose name is built by
 * prefixing the key, and the key itself is used when no such resource exists. The dialog checks
 * its boxes from the stored keys. On confirm, the checked keys are written back in list order,
 * with an empty string standing for all of them.
 */
package android.alpha.core.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;

public class XsPreference extends ListPreference
{
	private static String[] keys = new String[]
	{
		"1", "21", "22", "23", "24", "25", "26", "27", "28", "29", "2a", "2c", "2d", "2e", "2f", "4", "5", "6"
	};
	/**
	 * Filled by initLabels in the same order as keys, so label i belongs to key i; it is static
	 * and each new instance refills it.
	 */
	private static String[] labels = new String[keys.length];
	private static boolean[] selected = new boolean[keys.length];

	private DialogInterface.OnMultiChoiceClickListener choiceListener = new DialogInterface.OnMultiChoiceClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked)
		{
			selected[which] = isChecked;
		}
	};

	public XsPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initLabels(context);
	}

	public static String buildSummary(Context context, String value)
	{
		String[] split = (value == null) ? new String[0] : value.split(",");
		StringBuilder sb = new StringBuilder();

		for (String s : split)
		{
			if (sb.length() > 0)
				sb.append(", ");

			// getIdentifier returns 0 when no resource matches, so a stored key without a resource
			// appears in the summary as typed.
			int res = context.getResources().getIdentifier(
				"android.core.al" + s, "string", context.getPackageName());

			if (res > 0)
			{
				s = context.getString(res);
			}

			sb.append(s);
		}

		return sb.toString();
	}

	private void initLabels(Context context)
	{
		for (int i = 0; i < keys.length; i++)
		{
			int res = context.getResources().getIdentifier(
				"android.core.al" + keys[i], "string", context.getPackageName());

			labels[i] = (res > 0) ? context.getString(res) : keys[i];
		}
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
		StringBuilder sb = new StringBuilder();
		int count = 0;

		// Keys are written in list order, not click order, e.g. checking "4" and then "1" stores
		// "1,4".
		for (int i = 0; i < keys.length; i++)
		{
			if (selected[i])
			{
				if (sb.length() > 0)
					sb.append(",");
				sb.append(keys[i]);
				count++;
			}
		}

		// None or all selected means all selected
		setValue((count == keys.length) ? "" : sb.toString());
		refreshSummary(getContext());
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		String value = getValue();
		// An empty or missing value checks every box, matching how onDialogClosed stores a full
		// selection as "".
		boolean none = (value == null || "".equals(value));
		List<String> currKeys = Arrays.asList((value == null) ? new String[0] : value.split(","));

		for (int i = 0; i < keys.length; i++)
		{
			// indexOf needs an exact string match, so a stored key that differs in case or spacing
			// leaves its box unchecked.
			selected[i] = none || (currKeys.indexOf(keys[i]) >= 0);
		}

		builder.setMultiChoiceItems(labels, selected, choiceListener);
	}
}
