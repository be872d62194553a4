// Stand-in for com.facebook.android.AsyncFacebookRunner of the old Facebook Android SDK: runs each
// request on its own thread against GraphServer, the local stand-in for the Graph API.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	private final Facebook mFacebook;
	private volatile Thread mThread;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/** The listener is called on the request's thread, unless stop() came first. */
	public void request(final String graphPath, final Bundle params, final String httpMethod,
			final RequestListener listener, final Object state) {
		final String token = mFacebook.getAccessToken();
		start(new Runnable() {
			public void run() {
				String response;
				try {
					response = GraphServer.request(token, graphPath, params, httpMethod);
				} catch (IOException e) {
					if (!Thread.currentThread().isInterrupted()) {
						listener.onIOException(e, state);
					}
					return;
				}
				if (!Thread.currentThread().isInterrupted()) {
					listener.onComplete(response, state);
				}
			}
		});
	}

	/** Drops the session and calls the listener from the logout's own thread. */
	public void logout(Context context, final LogoutListener listener) {
		start(new Runnable() {
			public void run() {
				mFacebook.setAccessToken(null);
				mFacebook.setAccessExpires(0);
				if (!Thread.currentThread().isInterrupted()) {
					listener.onLogoutComplete();
				}
			}
		});
	}

	/** Interrupts the latest request, whose listener is then not called. */
	public void stop() {
		Thread thread = mThread;
		if (thread != null) {
			thread.interrupt();
		}
	}

	private void start(Runnable work) {
		mThread = new Thread(work, "AsyncFacebookRunner");
		mThread.start();
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}

	public static interface LogoutListener {
		public void onLogoutComplete();
	}
}
