/*
 * Home screen activity whose buttons open the gallery or the cartoon camera, plus settings and
 * store-rating links. A command tap goes through prepareCmd, which locks input with isDoing and
 * starts the MainView animation. MainView then reports onAnimStop(0), which posts the stored
 * command id to mHandler, and handleMessage launches the gallery chooser or the camera. Gallery
 * results come back in onActivityResult, which either forwards the picked image or resets the
 * animation, and onAnimStop(1) finally clears isDoing.
 */
package com.selnevel.nicecamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selnevel.camera.Filters;

public class STNiceActivity extends Activity implements MainView.FilterChangeListener {

	/**
	 * Command ids double as Message.what values: prepareCmd stores them in iCmd and MainHandler
	 * dispatches on them.
	 */
	private static final int MSG_OPEN_GALLERY = 0;
	private static final int MSG_OPEN_CAMERA = 1;

	private static final int REQ_OPEN_GALLERY = 9;

	/**
	 * Any result returned under this request code resets the home animation in onActivityResult.
	 */
	public static final int REQ_OPEN_PROCESS = 10;

	/**
	 * Input lock set in prepareCmd and cleared only by onAnimStop phase 1 or onDestroy; while set,
	 * command taps, settings, rate and the back key are ignored.
	 */
	private boolean isDoing = false;
	private MainView mainView;
	private ItemView open;
	private ItemView camera;
	private int iCmd;
	private final Handler mHandler = new MainHandler();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nicecactivity_layout);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		isDoing = false;
		mainView = (MainView) findViewById(R.id.id_mainview);
		mainView.setFilterChangeListener(this);
		mainView.setImageResource(this, "logo.jpg", "stub.png");

		open = (ItemView) findViewById(R.id.id_mainmenu_open);
		open.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				prepareCmd(MSG_OPEN_GALLERY);

			}
		});

		camera = (ItemView) findViewById(R.id.id_open_cartoon);

		findViewById(R.id.setting_id).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				if(!isDoing) {
					Intent intent = new Intent();
					intent.setClass(STNiceActivity.this, SettingActivity.class);
					 startActivity(intent);
				}
			}
		});

		findViewById(R.id.rate_id).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				if(!isDoing) {
					doRate(STNiceActivity.this);
				}
			}
		});

		findViewById(R.id.id_open_cartoon).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				prepareCmd(MSG_OPEN_CAMERA);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * A tap while another command is running is dropped, so a double tap cannot queue two
	 * launches; the command runs only after MainView calls onAnimStop(0).
	 */
	private void prepareCmd(int cmd){
		if(!isDoing) {
			isDoing = true;
			iCmd = cmd;
			mainView.startAnim();
		}
	}

	private void resetCmd() {
		mainView.resetAnim();
	}

    private void doOpenGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		Intent it = Intent.createChooser(intent, getResources().getString(R.string.choosepicture));
		if (it != null)
			startActivityForResult(it, REQ_OPEN_GALLERY);
	}

	private void doOpenCartoon() {
		MainActivity.startCameraFromMain(STNiceActivity.this, Filters.ID_CARTOON, true);
	}

	private static void doAbout(Activity act) {
		Intent intent = new Intent();
		intent.setClass(act, AboutActivity.class);
		act.startActivity(intent);
	}

    private static final String SAMSUNG_URI = "samsungapps://ProductDetail/com.selnevel.nicecamera";

    private static final String COMMON_URI = "market://details?id=com.selnevel.nicecamera";
    
    public static void doRate(Activity act) {
    	Intent intent;
    	String marketStr = act.getResources().getString(R.string.market);
    	// When the market string resource equals the checked value, the store-specific URI is
    	// opened with new-task, clear-top and include-stopped flags; any other value opens the
    	// generic market URI with ACTION_VIEW.
    	if(marketStr != null && marketStr.equals("samsung")) {
    		intent = new Intent();
    		intent.setData(Uri.parse(SAMSUNG_URI));
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
    				| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    	}
    	else {
    		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(COMMON_URI));
    	}
    	boolean bStart = false;

		if (intent != null) {
			bStart = true;
			try
			{
				// Success returns at once; an exception from startActivity, such as no app
				// handling the URI, falls through to the about page.
				act.startActivity(intent);
				return;
			} catch (Exception ef)
			{
			}
		}		
		
		// no store app could handle the intent, show the about page instead
		if(bStart) {
			doAbout(act);
		}
    }

    @Override
	public void onBackPressed() {
		if (!isDoing) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// aCmd codes: -1 does nothing, 1 opens the picked image, 2 resets the animation. Example:
		// a gallery pick with RESULT_OK and a non-null URI gives 1, a cancel gives 2, an unrelated
		// request code stays -1.
		int aCmd = -1;
		Uri uri = null;
		if (requestCode == REQ_OPEN_GALLERY) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					uri = data.getData();
					if (uri != null)
						aCmd = 1;
					else
						aCmd = 2;
				} else
					aCmd = 2;
			} else
				aCmd = 2;
		} else if (requestCode == REQ_OPEN_PROCESS) {
			aCmd = 2;
		}

		super.onActivityResult(requestCode, resultCode, data);

		if (aCmd == 1) {
			MainActivity.startGalleryFromMain(STNiceActivity.this, uri, true);
		} else if (aCmd == 2) {
			resetCmd();
		}
	}


	@Override
	public void onDestroy() {
		mainView.setImageResource(this, null, null);
		isDoing = false;
		super.onDestroy();
	}

	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_OPEN_CAMERA: {
				doOpenCartoon();
			}
				break;
			case MSG_OPEN_GALLERY: {
				doOpenGallery();
			}
				break;
			}
		}
	};

	@Override
	public void onAnimStop(int aPhase) {
		// Phase 0 dispatches the pending command through the handler; phase 1 unlocks input; other
		// values are ignored.
		if(aPhase == 0) {
			mHandler.sendEmptyMessage(iCmd);
		} else if(aPhase == 1){
			isDoing = false;
		}
	}



}
