package com.selnevel.nicecamera;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: what the phone would provide before the app starts.
 */
public class AppTestSupport {
	public static final String APP_DIR = "/data/data/com.selnevel.nicecamera";

	/**
	 * Makes the app's data folder, and turns off the SDK-sandbox flag whose check ends
	 * LocalActivityManager.startActivity in an NPE on android-all 15.
	 */
	public static void prepareHost() {
		new File(APP_DIR).mkdirs();
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/**
	 * Starts the manifest's launcher activity, found through the launcher intent, created and
	 * resumed.
	 */
	public static Activity startLauncher() throws ClassNotFoundException {
		prepareHost();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(app, info.activityInfo.name);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
