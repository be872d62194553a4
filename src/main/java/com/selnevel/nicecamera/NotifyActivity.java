/*
 * Activity base that shows short tip banners as an overlay window at the top of the screen.
 * showNotify packs text and duration into a message for a handler bound to the thread that built
 * the activity; the handler replaces any shown tip and schedules its removal. onDestroy drops
 * pending messages and removes a tip still on screen.
 */
package com.selnevel.nicecamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class NotifyActivity extends Activity {
	private View mView;
	private WindowManager mWm;
	private LayoutInflater inflater;

	private static final int MSG_NOTIFY_BEGIN = 81;
	private static final int MSG_NOTIFY_END = 82;
	
	public void showNotify(String msg) {
		showNotify(msg, 3500);
	}
	
	/**
	 * len is in milliseconds; the one-argument overload uses 3500.
	 */
	public void showNotify(String msg, int len) {
		Message aMsg = Message.obtain();
		Bundle data = new Bundle();
		data.putString("msg", msg);
		data.putInt("len", len);
		aMsg.setData(data);
		aMsg.what = MSG_NOTIFY_BEGIN;
		nHandler.sendMessage(aMsg);
	}
	
	private void endNotify() {
		// Removes the tip only while it is still attached, so a second end message or a later
		// destroy does nothing.
		if (mView != null && mView.getParent() != null) {
			mWm.removeView(mView);
		}
		mView = null;
	}
	
	private void doNotify(String msg, int len) {
		endNotify();
		
		// The overlay ignores touches and focus so the activity below still gets input, keeps the
		// screen on while shown, and uses the animationToast style for its enter and exit.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		lp.format = PixelFormat.TRANSLUCENT;
		lp.windowAnimations = R.style.animationToast;
		lp.type = WindowManager.LayoutParams.TYPE_TOAST;
		lp.gravity = Gravity.TOP;
		mView = inflater.inflate(R.layout.common_tip, null);
		TextView tv = (TextView) mView.findViewById(R.id.tv_label);
		tv.setText(msg);
		mWm.addView(mView, lp);
		
		// Dropping an earlier end message gives the newest tip its full duration instead of ending
		// with the previous one.
		nHandler.removeMessages(MSG_NOTIFY_END);
		nHandler.sendEmptyMessageDelayed(MSG_NOTIFY_END, len);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		inflater = getLayoutInflater();
	}
	
	@Override
	public void onDestroy() {
		// Pending messages go first so the handler adds or removes nothing after destruction.
		nHandler.removeMessages(MSG_NOTIFY_BEGIN);
		nHandler.removeMessages(MSG_NOTIFY_END);
		if (mView != null) {
		    endNotify();
		}
		super.onDestroy();
	}
	
	private final Handler nHandler = new NotifyHandler();
	
	private class NotifyHandler extends Handler {
		
		@Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case MSG_NOTIFY_BEGIN:
	            doNotify(msg.getData().getString("msg"),msg.getData().getInt("len"));
	            break;
	        case MSG_NOTIFY_END:
	        	endNotify();
	        	break;
	        }
	    }
	}
}
