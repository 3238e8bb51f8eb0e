/*
 * A dialog preference that holds a min/max pair of strings and persists it as one comma-joined
 * string with a trailing comma. onBindDialogView captures the two edit fields, and
 * onPrepareDialogBuilder fills them from range. On a positive close, both texts go to the change
 * listener before setRange stores them. SavedState carries the range across instance save and
 * restore in the same joined form.
 */
package android.alpha.core.util;

import dravenia.android.alpha.R;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import app.feed.FeedUtils;

public class MinMaxPreference extends DialogPreference
{
	private static class SavedState extends BaseSavedState
	{
		String[] range;

		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>()
			{
				@Override
				public SavedState createFromParcel(Parcel source)
				{
					return new SavedState(source);
				}

				@Override
				public SavedState[] newArray(int size)
				{
					return new SavedState[size];
				}
			};

		public SavedState(Parcel source)
		{
			super(source);
			// split drops trailing empty strings, so the trailing comma added in writeToParcel
			// creates no extra element: "3,10," reads back as ["3","10"].
			range = source.readString().split(",");
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeString(FeedUtils.joinArray(range, ",") + ",");
		}

		public SavedState(Parcelable superState)
		{
			super(superState);
		}
	}

	private EditText minEdit;
	private EditText maxEdit;
	private String[] range;

	public MinMaxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setDialogLayoutResource(R.layout.myx_preference_minmax);
		setPositiveButtonText(android.R.string.ok);
    setNegativeButtonText(android.R.string.cancel);
    setDialogIcon(null);
	}

	public String[] getRange()
	{
		return range;
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		// DialogPreference binds the dialog view before it calls onPrepareDialogBuilder, so both
		// fields are set by the time that method reads them.
		minEdit = view.findViewById(R.id.min);
		maxEdit = view.findViewById(R.id.max);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		// The listener receives a two-element String array, min then max; if it returns false, the
		// edit is discarded.
		if (positiveResult && callChangeListener(new String[]
			{
				minEdit.getText().toString(),
				maxEdit.getText().toString()
			}))
		{
			setRange(minEdit.getText().toString(), maxEdit.getText().toString());
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// The length checks cover a stored ",", which splits into no elements; a blank part shows
		// as an empty field.
		minEdit.setText((range.length > 0 && !FeedUtils.isBlank(range[0])) ? range[0] : "");
		maxEdit.setText((range.length > 1 && !FeedUtils.isBlank(range[1])) ? range[1] : "");
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// An exact class check, so only this preference's SavedState is unpacked and any other
		// state goes straight to the superclass.
		if (state == null || !state.getClass().equals(SavedState.class))
			super.onRestoreInstanceState(state);
		else
		{
			SavedState ss = (SavedState) state;
			setRange(ss.range);
			super.onRestoreInstanceState(ss.getSuperState());
		}
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		final SavedState myState = new SavedState(superState);
		myState.range = getRange();
		return myState;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		// With nothing persisted, the default "," is used, which yields an empty range.
		String value = restorePersistedValue ? getPersistedString(",") : (String) defaultValue;
		// The stored form is "min,max," and has to be split back into its parts
		if (value == null)
			setRange(value);
		else
			setRange(value.split(","));
	}

	public void setRange(String... range)
	{
		// Arrays.equals compares element by element and accepts null on either side, so setting
		// the same values again skips both persisting and notifyChanged.
		if (!java.util.Arrays.equals(range, this.range))
		{
			this.range = range;
			persistString(FeedUtils.joinArray(range, ",") + ",");
			notifyChanged();
		}
	}
}
