/*
 * Covers the launcher menu and the settings screen reached from it. Most tests start from
 * AppTestSupport.startLauncher and click entries. Started intents are read back through
 * Robolectric's shadow, and some are then built into real activities. The open entry waits for an
 * animation on id_mainview, so tapOpen checks that nothing has started yet, runs the animation to
 * its end with EditorJobsTest.finishAnimation and only then takes the chooser. Settings values go
 * through Settings.save and load, so each check reads what was actually persisted.
 */
package com.selnevel.nicecamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selnevel.camera.Filters;
import com.selnevel.camera.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void launcherShowsTheFourMenuEntries() throws Exception {
		Activity menu = AppTestSupport.startLauncher();
		assertTrue(menu instanceof STNiceActivity);
		// ids and labels are paired by index, so the two arrays must keep the same order.
		int[] ids = { R.id.id_mainmenu_open, R.id.id_open_cartoon, R.id.setting_id, R.id.rate_id };
		String[] labels = { "Open", "Camera", "Settings", "Rate" };
		for (int i = 0; i < ids.length; i++) {
			TextView entry = (TextView) menu.findViewById(ids[i]);
			assertEquals(View.VISIBLE, entry.getVisibility());
			assertEquals(labels[i], entry.getText().toString());
			assertTrue(entry.hasOnClickListeners());
		}
	}

	@Test
	public void openShowsChooserAfterAnimationAndPickedPictureOpensCartoonEditor() throws Exception {
		Activity menu = AppTestSupport.startLauncher();
		IntentForResult chooser = tapOpen(menu);
		assertEquals(9, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		Uri picture = Uri.fromFile(EditorJobsTest.writeJpeg(tmp.newFile("pick.jpg"), 320, 240));
		// Returning RESULT_OK with the picture URI makes the menu start MainActivity for result,
		// of type gallery, with that URI as its data.
		shadowOf(menu).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
		IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(STNiceActivity.REQ_OPEN_PROCESS, started.requestCode);
		assertEquals("gallery", started.intent.getStringExtra("type"));
		assertEquals(picture, started.intent.getData());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, started.intent).setup().get();
		// Idles the main looper so work posted during setup has run before the current child
		// activity is read as the editor.
		shadowOf(Looper.getMainLooper()).idle();
		ImageViewEditor editor = (ImageViewEditor) main.getLocalActivityManager().getCurrentActivity();
		EditorJobsTest.assertShowsCartoonOf(editor, picture);
	}

	@Test
	public void aFlipWithoutItsSecondPictureStillRunsTheEntry() throws Exception {
		Activity menu = AppTestSupport.startLauncher();
		((MainView) menu.findViewById(R.id.id_mainview)).setImageResource(menu, "logo.jpg", "missing.png");
		assertEquals(9, tapOpen(menu).requestCode);
	}

	@Test
	public void cancelledPickRewindsAndTheNextTapWorks() throws Exception {
		Activity menu = AppTestSupport.startLauncher();
		IntentForResult chooser = tapOpen(menu);
		// A cancelled pick starts a rewind animation; a tap made while it runs is dropped, and
		// only a tap after it finishes starts the chooser again.
		shadowOf(menu).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertNotNull("rewinding", menu.findViewById(R.id.id_mainview).getAnimation());
		menu.findViewById(R.id.id_mainmenu_open).performClick();
		EditorJobsTest.finishAnimation(menu.findViewById(R.id.id_mainview), 1500);
		assertNull("a tap during the rewind is dropped", shadowOf(menu).getNextStartedActivityForResult());
		assertEquals(9, tapOpen(menu).requestCode);
	}

	@Test
	public void rateStartsTheStore() throws Exception {
		Activity menu = AppTestSupport.startLauncher();
		menu.findViewById(R.id.rate_id).performClick();
		Intent store = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.selnevel.nicecamera"), store.getData());
	}

	@Test
	public void rateWithoutStoreOpensAbout() throws Exception {
		Activity menu = AppTestSupport.startLauncher();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu.findViewById(R.id.rate_id).performClick();
		assertAbout(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void settingsBoxesShowAndSaveTheirValues() throws Exception {
		// The values are saved before the screen opens, so the boxes must show them; after the
		// clicks, loading from the settings activity confirms each click was stored at once.
		Settings set = new Settings();
		set.setMute(true);
		set.setSlice(false);
		set.save(RuntimeEnvironment.getApplication());
		SettingActivity settings = openSettings();
		CheckBox mute = settings.findViewById(R.id.id_setting_mute);
		CheckBox slice = settings.findViewById(R.id.id_set_slice);
		assertTrue(mute.isChecked());
		assertFalse(slice.isChecked());

		mute.performClick();
		slice.performClick();
		set.load(settings);
		assertFalse(set.getMute());
		assertTrue(set.getSlice());
	}

	@Test
	public void supportDialogWritesTheValueOfThePickedRow() throws Exception {
		Settings set = new Settings();
		// The stored 19 is the preselected row; the calls run in order, each reopening the dialog,
		// and rows 0, 1 and 2 store 30, 24 and 19.
		set.setSupportValue(Filters.ID_CARTOON, 19);
		set.save(RuntimeEnvironment.getApplication());
		SettingActivity settings = openSettings();
		assertEquals("OK on the preselected row keeps its value", 19, supportDialog(settings, -1));
		assertEquals(30, supportDialog(settings, 0));
		assertEquals(24, supportDialog(settings, 1));
		assertEquals(19, supportDialog(settings, 2));
	}

	/** Opens the support dialog, taps the row (none if -1), presses OK; returns the stored value. */
	private static int supportDialog(SettingActivity settings, int row) {
		settings.findViewById(R.id.id_set_support).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// A row of -1 skips tapping, so OK keeps whatever row the dialog opened on.
		if (row >= 0) {
			shadowOf(dialog).clickOnItem(row);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper before reading back, so anything the OK handler posted has run.
		shadowOf(Looper.getMainLooper()).idle();
		Settings set = new Settings();
		set.load(settings);
		return set.getSupportValue(Filters.ID_CARTOON);
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		SettingActivity settings = openSettings();
		settings.findViewById(R.id.id_set_about).performClick();
		assertAbout(shadowOf(settings).getNextStartedActivity());
	}

	/** Taps open and lets the animation run; returns the chooser started for result. */
	private static IntentForResult tapOpen(Activity menu) {
		menu.findViewById(R.id.id_mainmenu_open).performClick();
		// peek leaves the queue untouched, so the later get still finds the chooser once the
		// animation is over.
		assertNull("the chooser waits for the animation", shadowOf(menu).peekNextStartedActivityForResult());
		// 1500 is the time handed to finishAnimation to run the menu animation to its end.
		EditorJobsTest.finishAnimation(menu.findViewById(R.id.id_mainview), 1500);
		IntentForResult chooser = shadowOf(menu).getNextStartedActivityForResult();
		assertNotNull(chooser);
		return chooser;
	}

	private static SettingActivity openSettings() throws Exception {
		Activity menu = AppTestSupport.startLauncher();
		menu.findViewById(R.id.setting_id).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	private static void assertAbout(Intent intent) {
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		ViewGroup content = about.findViewById(android.R.id.content);
		// The about text is the first child of the content view: the name and the version on two
		// lines.
		assertEquals("Nice Camera\nVersion 1.0", ((TextView) content.getChildAt(0)).getText().toString());
	}
}
