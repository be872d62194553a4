// Stand-in for com.facebook.android.Facebook of the old Facebook Android SDK: sign-in that grants
// a session at once, without reaching Facebook.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
	/** How long a granted session lasts: 60 days, in milliseconds. */
	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

	private volatile String mAccessToken;
	private volatile long mAccessExpires;

	/** The app id is not needed, since no server checks it. */
	public Facebook(String appId) {
	}

	/**
	 * Grants the session at once: a token and an expiry are set when none is, then onComplete is
	 * called on the calling thread. No dialog is shown.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (mAccessToken == null) {
			mAccessToken = "token-" + System.currentTimeMillis();
		}
		if (mAccessExpires == 0) {
			mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		}
		listener.onComplete(new Bundle());
	}

	/** authorize starts no activity, so there is no result to finish. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Sessions granted here do not run out while the app runs, so there is nothing to extend. */
	public void extendAccessTokenIfNeeded(Context context, Object serviceListener) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
