// Stands in for Google Play services (common, the Google sign-in button): a plain button usable
// in a layout that shows the word "Google", as it has no art.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

	public static final int SIZE_WIDE = 1;

	public SignInButton(Context context) {
		this(context, null);
	}

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Google");
	}

	/** The size only chooses art in the real button; this one has none. */
	public void setSize(int size) {
	}
}
