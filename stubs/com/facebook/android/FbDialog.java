// Stand-in for com.facebook.android.FbDialog of the old Facebook Android SDK: the sign-in web
// dialog. Facebook.authorize here grants the session without it, so it stays an empty dialog.
package com.facebook.android;

import android.app.Dialog;
import android.content.Context;

public class FbDialog extends Dialog {
	public FbDialog(Context context, String url, Facebook.DialogListener listener) {
		super(context);
	}
}
