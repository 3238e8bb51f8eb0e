package com.alrovo.view;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

/**
 * The detail's description: an HTML text whose links can be followed.
 */
public class TextView extends android.widget.TextView {
	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this movement method, links show in the text but tapping them does nothing.
		setMovementMethod(LinkMovementMethod.getInstance());
	}
}
