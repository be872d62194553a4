/*
 * Builds a full-screen, untitled screen holding one centred TextView with the app name above the
 * formatted version string.
 */
package com.selnevel.nicecamera;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Stays empty if the package lookup fails, so the version line still shows, just without a
		// number.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setText(getResources().getString(R.string.app_name) + "\n"
				+ getResources().getString(R.string.version, version));
		setContentView(tv);
	}
}
