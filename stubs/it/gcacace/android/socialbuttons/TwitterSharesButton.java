// Stand-in for android-socialbuttons' it.gcacace.android.socialbuttons.TwitterSharesButton (the app's fork, with setUserId): a "Twitter" button that opens a share chooser, naming the account once a user id is set.
package it.gcacace.android.socialbuttons;

import android.content.Context;
import android.util.AttributeSet;

public class TwitterSharesButton extends AbstractSharesButton {

	private long userId;

	public TwitterSharesButton(Context context, AttributeSet attrs) {
		super(context, attrs, "Twitter");
	}

	/** The account the shared text links to; 0 links to none. */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	@Override
	protected String getShareText() {
		return userId == 0 ? super.getShareText()
				: super.getShareText() + " https://twitter.com/intent/user?user_id=" + userId;
	}
}
