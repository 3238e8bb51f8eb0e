// Stand-in for android-socialbuttons' it.gcacace.android.socialbuttons.FacebookSharesButton: a "Facebook" button that opens a share chooser.
package it.gcacace.android.socialbuttons;

import android.content.Context;
import android.util.AttributeSet;

public class FacebookSharesButton extends AbstractSharesButton {

	public FacebookSharesButton(Context context, AttributeSet attrs) {
		super(context, attrs, "Facebook");
	}
}
