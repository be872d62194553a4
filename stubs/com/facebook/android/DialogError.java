// Stand-in for com.facebook.android.DialogError of the old Facebook Android SDK: a failure of the
// sign-in dialog.
package com.facebook.android;

public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
