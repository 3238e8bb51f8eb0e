// Stand-in for lDialogs' uk.me.lewisdeane.ldialogs.CustomDialog (with its Builder and ClickListener): a plain AlertDialog with the title, positive button, custom view and click listener the code sets.
package uk.me.lewisdeane.ldialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

public class CustomDialog extends AlertDialog {

	private DialogInterface.OnClickListener clickListener;

	private CustomDialog(Builder builder) {
		super(builder.context);
		setTitle(builder.title);
		// Without a positive text the dialog has no confirm button, as in the library.
		if (!TextUtils.isEmpty(builder.positiveText)) {
			setButton(BUTTON_POSITIVE, builder.positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (clickListener != null) {
						clickListener.onClick(dialog, which);
					}
				}
			});
		}
	}

	/** The view goes between the title and the buttons; a later call replaces it. */
	public CustomDialog setCustomView(View view) {
		setView(view);
		return this;
	}

	/** Called when the confirm button is pressed, before the dialog is dismissed. */
	public CustomDialog setClickListener(DialogInterface.OnClickListener listener) {
		this.clickListener = listener;
		return this;
	}

	public interface ClickListener {
		void onConfirmClick();

		void onCancelClick();
	}

	public static class Builder {

		private final Context context;
		private final String title;
		private final String positiveText;

		public Builder(Context context, String title) {
			this(context, title, null);
		}

		public Builder(Context context, String title, String positiveText) {
			this.context = context;
			this.title = title;
			this.positiveText = positiveText;
		}

		public CustomDialog build() {
			return new CustomDialog(this);
		}
	}
}
