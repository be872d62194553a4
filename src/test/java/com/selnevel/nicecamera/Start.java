/*
 * Runs the app's launcher activity under Robolectric and prints its visible view tree, depth
 * first, one view per line. main runs just this test through JUnitCore, so it can also be launched
 * as a plain program.
 */
package com.selnevel.nicecamera;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would: Robolectric creates CameraApplication, then the manifest's
 * launcher activity is created and resumed, and what its screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Activity activity = AppTestSupport.startLauncher();
		System.out.println("Started " + activity.getClass().getName());
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View v, String indent) {
		// A hidden or gone view returns here, so its whole subtree is left out too.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = "";
		try {
			// Views with no id (0 or below) get no name; a failed lookup, such as for a generated
			// id, leaves the name empty.
			id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		} catch (Exception e) {
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				// Each level adds two spaces, so a grandchild of the decor view is printed four
				// spaces in.
				print(g.getChildAt(i), indent + "  ");
			}
		}
	}

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(Start.class, "start"));
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		// The exit status is 1 if the test failed, after each failure's trace has been printed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
