/*
 * Checks the two picture viewers in the camera package. Each test writes a 200×100 JPEG with
 * EditorJobsTest.writeJpeg and starts a viewer on it through open. That helper first asserts that
 * the image view shows a bitmap of exactly that size. The test then clicks a menu item or button
 * and reads what happened from the intent Robolectric captured instead of launching.
 */
package com.selnevel.nicecamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.selnevel.camera.ImageEditorActivity;
import com.selnevel.camera.ImageViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void imageViewActivityShowsTargetAndMenuSharesIt() throws Exception {
		// Sharing wraps an ACTION_SEND of type image/jpeg in a chooser, and the stream extra is
		// the file URI of the same picture.
		File picture = EditorJobsTest.writeJpeg(tmp.newFile("v.jpg"), 200, 100);
		Activity viewer = open(ImageViewActivity.class, picture);
		shadowOf(viewer).clickMenuItem(R.id.send);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void imageViewRateItStartsTheStoreOrWithoutOneTheAboutPage() throws Exception {
		Activity viewer = open(ImageViewActivity.class, EditorJobsTest.writeJpeg(tmp.newFile("r.jpg"), 200, 100));
		shadowOf(viewer).clickMenuItem(R.id.rateit);
		Intent store = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.selnevel.nicecamera"), store.getData());

		// With activity checking on, starting an intent that no activity resolves fails, so the
		// second click on the same item must fall back to AboutActivity instead of the store.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(viewer).clickMenuItem(R.id.rateit);
		Intent about = shadowOf(viewer).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
	}

	@Test
	public void imageEditorActivitySendOpensShareDialogWhoseFacebookButtonOpensFacebookService() throws Exception {
		File picture = EditorJobsTest.writeJpeg(tmp.newFile("e.jpg"), 200, 100);
		Activity viewer = open(ImageEditorActivity.class, picture);
		viewer.findViewById(R.id.send).performClick();
		// The send button opens a dialog rather than an intent; it must carry both facebook_btn
		// and renren_btn before the first is clicked.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.facebook_btn));
		assertNotNull(dialog.findViewById(R.id.renren_btn));

		dialog.findViewById(R.id.facebook_btn).performClick();
		Intent started = shadowOf(viewer).getNextStartedActivity();
		assertEquals(FacebookService.class.getName(), started.getComponent().getClassName());
		assertEquals(picture.getPath(), started.getStringExtra("target"));
	}

	/** Starts the viewer on the picture and checks that the picture is shown. */
	private static Activity open(Class<? extends Activity> cls, File picture) {
		Activity viewer = Robolectric.buildActivity(cls, new Intent().putExtra("target", picture.getPath()))
				.setup().get();
		// The casts require a BitmapDrawable in R.id.iv; any other drawable throws, which fails
		// the test just as a wrong size would.
		Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.iv)).getDrawable()).getBitmap();
		assertEquals(200, shown.getWidth());
		assertEquals(100, shown.getHeight());
		return viewer;
	}
}
