/*
 * A WebView built on the application context rather than the one passed in; destroy ignores any
 * Throwable from the platform teardown and then installs a plain WebViewClient.
 */
package com.selnevel.nicecamera;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class NiceWebView extends WebView {

	public NiceWebView(Context context) {
		super(context.getApplicationContext());
	}

	public NiceWebView(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
	}

	public NiceWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context.getApplicationContext(), attrs, defStyle);
	}

	@Override
    public void destroy() {
        try {
            super.destroy();
            setWebViewClient(new WebViewClient());
        } catch (Throwable e) { }
    }

}
