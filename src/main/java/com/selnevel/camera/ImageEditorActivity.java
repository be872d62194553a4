/*
 * onCreate reads the file path from the intent and makes the send button open dialog 0. onResume
 * decodes the file into bmp and shows it, and onPause detaches and recycles it, so the bitmap
 * lives only while the activity is resumed. onCreateDialog inflates the share layout into that
 * dialog and attaches the four button listeners.
 */
package com.selnevel.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.selnevel.nicecamera.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

/**
 * Shows the image file named by the "target" extra, with a share dialog whose Facebook button
 * opens FacebookService and whose other buttons only log.
 */
public class ImageEditorActivity extends Activity {
	
	private String fileName;
	private Bitmap bmp;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cameraview);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle bu = getIntent().getExtras();
		// Without extras fileName stays null, and openFile then catches and prints the exception,
		// leaving the view empty.
		if (bu != null) {
			fileName = getIntent().getExtras().getString("target");
		}
		Button btn = (Button) findViewById(R.id.send);
		btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Id 0 is the only id onCreateDialog builds; any other id gives null.
				showDialog(0);
			}
		});
	}
	
	/**
	 * A bitmap still held from before is reused; otherwise the file is decoded, and any exception,
	 * such as a missing file, is printed and the view left unchanged.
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
	
	public void onPause() {
		ImageView iv = (ImageView) findViewById(R.id.iv);
		// The view is cleared before recycle so it never draws a recycled bitmap, and bmp is
		// nulled so the next onResume decodes the file again.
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
	public void onDestroy(){
		super.onDestroy();
	}
	
	private OnClickListener click_facebook = new OnClickListener(){
		public void onClick(View v){
			// Passes the path under the same "target" key this activity reads from its own intent.
			Intent intent = new Intent(ImageEditorActivity.this, com.selnevel.nicecamera.FacebookService.class);
			intent.putExtra("target", fileName);
			startActivity(intent);
		}
	};
	private OnClickListener click_twitter = new OnClickListener(){
		public void onClick(View v){
			System.out.println("click_twitter enter");
		}
	};
	private OnClickListener click_weibo = new OnClickListener(){
		public void onClick(View v){
			System.out.println("click_weibo enter");
		}
	};
	private OnClickListener click_renren = new OnClickListener(){
		public void onClick(View v){
			System.out.println("click_renren enter");
		}
	};
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        if(id == 0) {
            View view = LayoutInflater.from(this).inflate(R.layout.sharelayout, null);
            dlg = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.btn_star)
                .setTitle(R.string.send)
                .setView(view)
                .create();
            // The listeners are bound here because these buttons exist only inside the view
            // inflated for the dialog.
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
