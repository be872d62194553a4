/*
 * Drives the picture-publishing activity under Robolectric, using a temporary "server" folder
 * named by the facebook.stub.dir system property; the tests expect uploads to be written there.
 * Each publishing test writes picture bytes through open, starts the activity on that file and
 * clicks its buttons. It then reads the outcome from the tip label in the window manager, the
 * dialogs, the saved preferences and the server folder. waitForTip and waitUntil idle the main
 * looper with short sleeps between checks, so results that reach the looper later are still seen.
 * Two further tests cover the viewer's menu route into this activity and the banner in
 * MainActivity.
 */
package com.selnevel.nicecamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.google.ads.AdView;
import com.selnevel.camera.ImageViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FacebookServiceTest {
	/**
	 * Written as the picture file by open and later compared byte for byte with the uploaded copy
	 * in the server folder.
	 */
	private static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A fresh folder for each test, because TemporaryFolder is a per-test rule; the
	 * rejected-upload test relies on it starting empty.
	 */
	private File server;

	@Before
	public void setUp() throws Exception {
		server = tmp.newFolder("server");
		// Set before any activity is built so the service sees this folder; tearDown clears it so
		// the value does not carry into other tests in the same JVM.
		System.setProperty("facebook.stub.dir", server.getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty("facebook.stub.dir");
	}

	@Test
	public void publishStoresPictureAndMessageAndShowsDoneTip() throws Exception {
		FacebookService activity = open(PICTURE);
		((EditText) activity.findViewById(R.id.sharemessage)).setText("At the lake");
		activity.findViewById(R.id.buttonPublish).performClick();

		// Waiting for the tip first lets the whole publish run; only then must every dialog shown
		// along the way be closed, and at least one must have been shown.
		assertEquals(activity.getString(R.string.uploaddone), waitForTip());
		assertFalse(ShadowDialog.getShownDialogs().isEmpty());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
		// The first upload is stored as photo-1, with the picture in the .jpg file and the message
		// beside it in the .txt file, read back as UTF-8.
		assertArrayEquals(PICTURE, Files.readAllBytes(new File(server, "photo-1.jpg").toPath()));
		assertEquals("At the lake", new String(Files.readAllBytes(new File(server, "photo-1.txt").toPath()),
				StandardCharsets.UTF_8));
	}

	@Test
	public void rejectedUploadShowsErrorTip() throws Exception {
		// An empty picture file must be refused: the tip reports that no picture was uploaded and
		// the server folder gets no file at all.
		FacebookService activity = open(new byte[0]);
		activity.findViewById(R.id.buttonPublish).performClick();

		String tip = waitForTip();
		assertNotNull(tip);
		assertTrue(tip, tip.contains("No picture was uploaded"));
		assertEquals(0, server.list().length);
	}

	@Test
	public void unbindClearsSavedTokenAndHidesButton() throws Exception {
		FacebookService activity = open(PICTURE);
		View unbind = activity.findViewById(R.id.buttonUnbind);
		assertEquals(View.GONE, unbind.getVisibility());
		// Publishing is what stores the access token in the activity's private preferences and
		// reveals the unbind button, which is GONE beforehand.
		activity.findViewById(R.id.buttonPublish).performClick();
		waitForTip();
		assertNotNull(activity.getPreferences(Context.MODE_PRIVATE).getString("access_token", null));
		assertEquals(View.VISIBLE, unbind.getVisibility());

		unbind.performClick();
		// The logout wait (dialog 3) goes once the logout completes.
		assertNotNull(shadowOf(activity).getDialogById(3));
		// waitUntil returns false on timeout, so it is asserted; only after the dialog is gone are
		// the token and the button checked.
		assertTrue(waitUntil(() -> shadowOf(activity).getDialogById(3) == null));
		assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("access_token", null));
		assertEquals(View.GONE, unbind.getVisibility());
	}

	@Test
	public void facebookMenuItemOpensFacebookServiceWithTarget() {
		// The file is never created; the test only checks that this path is passed on unchanged as
		// the target extra.
		String path = new File(tmp.getRoot(), "shot.jpg").getPath();
		ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class,
				new Intent().putExtra("target", path)).setup().get();

		shadowOf(activity).clickMenuItem(R.id.facebook);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FacebookService.class.getName(), started.getComponent().getClassName());
		assertEquals(path, started.getStringExtra("target"));
	}

	@Test
	public void mainActivityAddsBannerOfTheMarketAdUnit() {
		// prepareHost runs before the activity is built; the loop scans only the direct children
		// of mainid and keeps the last AdView it meets.
		AppTestSupport.prepareHost();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("type", "camera").putExtra("fid", 0)).setup().get();

		ViewGroup layout = activity.findViewById(R.id.mainid);
		AdView banner = null;
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof AdView) {
				banner = (AdView) layout.getChildAt(i);
			}
		}
		assertNotNull(banner);
		assertEquals("ADMOB_PUBLISHER_ID", banner.getAdUnitId());
	}

	/**
	 * TemporaryFolder.newFile fails if the name already exists, so this helper can run only once
	 * per test.
	 */
	private FacebookService open(byte[] picture) throws Exception {
		File file = tmp.newFile("picture.jpg");
		Files.write(file.toPath(), picture);
		return Robolectric.buildActivity(FacebookService.class,
				new Intent().putExtra("target", file.getPath())).setup().get();
	}

	/** The text of the tip that NotifyActivity adds to the window manager, or null if none comes. */
	private static String waitForTip() throws InterruptedException {
		// A one-element array lets the lambda store the text; if several window views carry
		// tv_label, the last one wins.
		String[] tip = new String[1];
		waitUntil(() -> {
			for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
				TextView label = view.findViewById(R.id.tv_label);
				if (label != null) {
					tip[0] = label.getText().toString();
				}
			}
			return tip[0] != null;
		});
		return tip[0];
	}

	/** Idles the main looper until the condition holds, for at most five seconds. */
	private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of idling plus a 10 ms sleep give at least five seconds before giving up with
		// false rather than an exception.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}
}
