package com.selnevel.nicecamera;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void launcherShowsTheFourMenuEntries() throws Exception {
		Activity menu = AppTestSupport.startLauncher();
		assertTrue(menu instanceof STNiceActivity);
		int[] ids = { R.id.id_mainmenu_open, R.id.id_open_cartoon, R.id.setting_id, R.id.rate_id };
		String[] labels = { "Open", "Camera", "Settings", "Rate" };
		for (int i = 0; i < ids.length; i++) {
			TextView entry = (TextView) menu.findViewById(ids[i]);
			assertEquals(View.VISIBLE, entry.getVisibility());
			assertEquals(labels[i], entry.getText().toString());
			assertTrue(entry.hasOnClickListeners());
		}
	}
}
