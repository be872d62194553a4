/*
 * Builds a cancellable progress dialog from a fixed layout and style, with static show helpers
 * that set its message, cancel flag and optional cancel listener and return the dialog without
 * showing it.
 */
package com.selnevel.nicecamera;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class NProgressDialog extends Dialog {
	
	public NProgressDialog(Context context) {
		this(context, R.style.IgDialog);
	}
	
	public NProgressDialog(Context context, int theme) {
        super(context, R.style.IgDialog);
        setContentView(R.layout.progress_dialog);
        setCancelable(true);
	}

	/**
	 * The message view is made visible here, so it stays as the layout defines it until a message
	 * is set.
	 */
	public void setMessage(String aMsg) {
			TextView tv = (TextView) findViewById(R.id.message);
			tv.setText(aMsg);
			findViewById(R.id.message).setVisibility(View.VISIBLE);
	}
	
	public static Dialog show(Context context, String txt) {
		return show(context, txt, null, false);
	}
	
	public static Dialog show(Context context, String txt, boolean cancel) {
		return show(context, txt, null, cancel);
	}
	
	public static Dialog show(Context context, String txt, OnCancelListener listener) {
		return show(context, txt, listener, true);
	}
	
	/**
	 * The two-argument helper gives a dialog that cannot be cancelled and the listener helper one
	 * that can; the caller must still call show.
	 */
	public static Dialog show(Context context, String txt, OnCancelListener listener, boolean cancel) {
		NProgressDialog dialog = new NProgressDialog(context);
		dialog.setMessage(txt);
		dialog.setCancelable(cancel);
		if (listener != null) {
			dialog.setOnCancelListener(listener);
		}
		return dialog;
	}

}
