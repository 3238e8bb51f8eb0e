/*
 * Stores four on/off options as the decimal string of a 4-bit mask in a ListPreference and edits
 * them through a multi-choice dialog. onPrepareDialogBuilder decodes the stored value into the
 * shared selected array, and the listener updates that array on each click. onDialogClosed packs
 * the array back and refreshes the summary. A missing value or null options is read as 0xf, so all
 * four are on.
 */
package android.alpha.core.util;

import alpha.core.model.Item;

import dravenia.android.alpha.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class OptionsPreference extends ListPreference
{
	/**
	 * Shared by every instance; entries 0 to 3 map to bits 1, 2, 4 and 8, and they are reset
	 * before each dialog.
	 */
	private static boolean[] selected	= new boolean[5];
	private static String[] summaries	= new String[4];

	public OptionsPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initSummaries(context);
	}

	public static String summaryForItem(Context context, Item item)
	{
		return summaryForOptions(context, item.getOptions());
	}

	public static String summaryForOptions(Context context, Short options)
	{
		// Example: options 5 is 1|4, so the summary lists option 1 then option 3, separated by a
		// comma.
		short opt = (options == null) ? 0xf : options;
		boolean option1 = (opt & 1) == 1;
		boolean option2 = (opt & 2) == 2;
		boolean option3 = (opt & 4) == 4;
		boolean option4 = (opt & 8) == 8;
		String summary = "";
		String sep = "";

		if (option1)
		{
			summary += context.getString(R.string.android_core_option1_s);
			sep = ", ";
		}
		if (option2)
		{
			summary += sep + context.getString(R.string.android_core_option2_s);
			sep = ", ";
		}
		if (option3)
		{
			summary += sep + context.getString(R.string.android_core_option3_s);
			sep = ", ";
		}
		if (option4)
		{
			summary += sep + context.getString(R.string.android_core_option4_s);
		}
		return summary;
	}

	private void initSummaries(Context context)
	{
		// The order must match the bit order used for selected, because the dialog pairs labels
		// and checkboxes by position.
		summaries = new String[]
		{
			context.getString(R.string.android_core_option1_s),
			context.getString(R.string.android_core_option2_s),
			context.getString(R.string.android_core_option3_s),
			context.getString(R.string.android_core_option4_s)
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

	public void refreshSummary(Context context)
	{
		String value = getValue();
		// Short.parseShort throws NumberFormatException on a value that is not a number, such as
		// "".
		setSummary(summaryForOptions(context, (value == null) ? null : Short.parseShort(value)));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (!positiveResult)
			return;
		// Each checked box adds its bit: boxes 0 and 3 give 1|8 = 9, stored as "9"; no boxes give
		// "0" and an empty summary.
		int options = 0;

		if (selected[0])
			options = 1;
		if (selected[1])
			options |= 2;
		if (selected[2])
			options |= 4;
		if (selected[3])
			options |= 8;

		setValue(options + "");
		refreshSummary(getContext());
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		String value = getValue();
		short options = (value == null) ? 0xf : Short.parseShort(value);

		selected[0] = isOptionSet(options, (short) 1);
		selected[1] = isOptionSet(options, (short) 2);
		selected[2] = isOptionSet(options, (short) 4);
		selected[3] = isOptionSet(options, (short) 8);
		builder.setMultiChoiceItems(summaries, selected, choiceListener);
	}

	public static boolean isOptionSet(short options, short option)
	{
		// True only when all bits of option are present in options.
		return (options & option) == option;
	}
}
