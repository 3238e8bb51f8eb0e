// Stand-in for android-socialbuttons' it.gcacace.android.socialbuttons.TwitterSharesButton: a "Twitter" button that opens a share chooser.
package it.gcacace.android.socialbuttons;

import android.content.Context;
import android.util.AttributeSet;

public class TwitterSharesButton extends AbstractSharesButton {

	public TwitterSharesButton(Context context, AttributeSet attrs) {
		super(context, attrs, "Twitter");
	}
}
