/*
 * Shows an image file named by the "target" extra and offers actions through an options menu that
 * opens by itself once the window is attached. onResume decodes the file into bmp and onPause
 * recycles it, so the bitmap lives only while resumed. Menu items share the file through a system
 * chooser, call the rating helper, pass the path to FacebookService or finish; onCreateDialog also
 * builds a share dialog with per-network buttons.
 */
package com.selnevel.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selnevel.nicecamera.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class ImageViewActivity extends Activity {
	private String fileName;
	private Bitmap bmp;
	private Settings set;
	private boolean isGoogle = false;
	private String toast = "";
	/**
	 * Message 1 opens the options menu unless the activity is finishing; exceptions from opening
	 * it are swallowed, so a failed open does nothing.
	 */
	private Handler loopHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				if (!isFinishing()) {
					try {
						openOptionsMenu();
					} catch (Exception e) {
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cameraview);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle bu = getIntent().getExtras();
		if (bu != null) {
			fileName = getIntent().getExtras().getString("target");
		}
		isGoogle = false;
		// The shared text is the app's toast string followed by the package name in brackets.
		toast = getResources().getString(R.string.toast) + "[com.selnevel.camera]";
		set = new Settings();
		set.load(this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sent rather than opening the menu here, so it opens on a later pass of the main looper,
		// after attachment has finished.
		loopHandler.sendEmptyMessage(1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		int id = mi.getItemId();
		if (id == R.id.send) {
			doShare();
		} else if (id == R.id.rateit) {
			rate();
		} else if (id == R.id.goback) {
			finish();
		} else if (id == R.id.facebook) {
			doFacebook();
		}
		// Every item, known or not, is reported as handled.
		return true;
	}

	private void doFacebook() {
		Intent intent = new Intent(this, com.selnevel.nicecamera.FacebookService.class);
		// The path travels in a Bundle under "target", the same key this activity reads.
		Bundle bu = new Bundle();
		bu.putString("target", fileName);
		intent.putExtras(bu);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu1, menu);
		return true;
	}

	private void doShare() {
		// The chooser lists apps accepting a JPEG stream; the file goes as a file URI, with a
		// fixed subject and the toast text.
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(fileName)));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "CartoonYourCamera");
		shareIntent.putExtra(Intent.EXTRA_TEXT, toast);
		shareIntent.setType("image/jpeg");
		startActivity(Intent.createChooser(shareIntent, getResources()
				.getString(R.string.app_name)));
	}

	/**
	 * A held bitmap is reused; otherwise the file is decoded, and any exception, including one
	 * from a null fileName, is printed and the view left as it was.
	 */
	private void openFile() {
		ImageView iv = (ImageView) findViewById(R.id.iv);
		if (null != bmp) {
			iv.setImageBitmap(bmp);
		} else {
			BufferedInputStream bis;
			try {
				bis = new BufferedInputStream(new FileInputStream(fileName));
				bmp = BitmapFactory.decodeStream(bis);
				bis.close();
				iv.setImageBitmap(bmp);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	private void rate() {
		com.selnevel.nicecamera.STNiceActivity.doRate(this);
	}

	public void onPause() {
		ImageView iv = (ImageView) findViewById(R.id.iv);
		// Clearing the view first keeps it from drawing the recycled bitmap; nulling bmp makes the
		// next onResume decode again.
		iv.setImageBitmap(null);
		if (null != bmp) {
			bmp.recycle();
			bmp = null;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		openFile();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private OnClickListener click_facebook = new OnClickListener() {
		public void onClick(View v) {
		}
	};
	private OnClickListener click_twitter = new OnClickListener() {
		public void onClick(View v) {
			System.out.println("click_twitter enter");
		}
	};
	private OnClickListener click_weibo = new OnClickListener() {
		public void onClick(View v) {
			System.out.println("click_weibo enter");
		}
	};
	private OnClickListener click_renren = new OnClickListener() {
		public void onClick(View v) {
			System.out.println("click_renren enter");
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		if (id == 0) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.sharelayout, null);
			dlg = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.btn_star)
					.setTitle(R.string.send).setView(view).create();
			View btn = view.findViewById(R.id.facebook_btn);
			btn.setOnClickListener(click_facebook);
			btn = view.findViewById(R.id.twitter_btn);
			btn.setOnClickListener(click_twitter);
			btn = view.findViewById(R.id.weibo_btn);
			btn.setOnClickListener(click_weibo);
			btn = view.findViewById(R.id.renren_btn);
			btn.setOnClickListener(click_renren);
		}
		return dlg;
	}

}
