// Stand-in for android-socialbuttons' it.gcacace.android.socialbuttons.AbstractSharesButton: a labelled button that opens a share chooser with the app's store link (no share counts: no network here).
package it.gcacace.android.socialbuttons;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class AbstractSharesButton extends LinearLayout {

	private final String network;

	public AbstractSharesButton(Context context, AttributeSet attrs, String network) {
		super(context, attrs);
		this.network = network;
		TextView label = new TextView(context);
		label.setText(network);
		addView(label);
		setClickable(true);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, getShareText());
				Intent chooser = Intent.createChooser(share, network);
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(chooser);
			}
		});
	}

	/** The app's name and the store page of its package. */
	protected String getShareText() {
		Context context = getContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()) + " "
				+ "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}
}
