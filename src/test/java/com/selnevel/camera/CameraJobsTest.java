/*
 * Drives the camera screen under Robolectric as a user would. Each test first calls openCamera,
 * which fills host, main and cam by starting MainActivity with type "camera" and the cartoon
 * filter id and letting the main looper run until the hosted MagicCameraActivity is current. Tests
 * then feed synthetic NV21 frames through the shadow camera's preview callback, tap or drag views,
 * and read the outcome from the preview's private bmp field, saved Settings, drawable resource
 * ids, the SoundPool shadow and the editor opened after a shot. Counting pure black pixels in the
 * two columns around a grey step tells whether the cartoon or Sobel outline was drawn there.
 */
package com.selnevel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selnevel.nicecamera.AppTestSupport;
import com.selnevel.nicecamera.ImageViewEditor;
import com.selnevel.nicecamera.MainActivity;
import com.selnevel.nicecamera.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/** The camera jobs (JOBS.md rows 3-9), each started the way a user does. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
	private static final int W = 320, H = 240; // the shadow camera's preview size

	private ActivityController<MainActivity> host;
	private MainActivity main;
	private MagicCameraActivity cam;

	/**
	 * The preview-size test turns real view animations on, and that setting is static, so it is
	 * reset after every test to keep later tests from animating.
	 */
	@After
	public void animateOnlyWhereAsked() {
		ShadowView.setUseRealViewAnimations(false);
	}

	/** Opens the camera screen with the cartoon filter, as the main menu's camera entry does. */
	private void openCamera() {
		// Runs before the activity is built, because MainActivity starts its child screen through
		// LocalActivityManager during setup.
		AppTestSupport.prepareHost();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// These extras open the camera screen on the cartoon filter, which the filter-order and
		// slider checks below take as their starting point.
		intent.putExtra("type", "camera");
		intent.putExtra("fid", Filters.ID_CARTOON);
		// setup() takes the host through create, start and resume; the child screen is only in
		// place after idle() runs the work queued meanwhile.
		host = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = host.get();
		idle();
		// The camera screen is a child activity inside MainActivity, so view() searches its views
		// and not the host's.
		cam = (MagicCameraActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static void idle() {
		// Runs the main looper's queued tasks so that posted steps, such as starting a child
		// screen or the editor, have happened before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T view(int id) {
		return cam.findViewById(id);
	}

	private Preview preview() {
		return view(R.id.preview);
	}

	private Bitmap shownBitmap() {
		// The preview keeps the last filtered frame in its private field bmp; the test reads it by
		// reflection.
		return ReflectionHelpers.getField(preview(), "bmp");
	}

	private static Settings settings() {
		Settings set = new Settings();
		set.load(RuntimeEnvironment.getApplication());
		return set;
	}

	/** An NV21 frame of grey ys[0] left of column edge and ys[1] from it on. */
	private static byte[] frame(int w, int h, int edge, int... ys) {
		// NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes: 320x240 gives
		// 76800 + 38400 = 115200 bytes.
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++)
			nv21[i] = (byte) ys[i % w < edge ? 0 : 1];
		for (int i = w * h; i < nv21.length; i++)
			nv21[i] = (byte) 128;
		return nv21;
	}

	/** A finger put on the slider's middle and lifted at y. */
	private void slide(int y) {
		View touchArea = view(R.id.support_panel_id);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at half the area's height and lifts at y 100 ms later; where it
		// lifts sets the slider value, with the top end giving the maximum.
		touchArea.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, touchArea.getHeight() / 2, 0));
		touchArea.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
	}

	private static int blackPixels(Bitmap bmp, int x) {
		// Counts only opaque pure black, the colour the outline is drawn in.
		int n = 0;
		for (int y = 0; y < bmp.getHeight(); y++)
			if (bmp.getPixel(x, y) == 0xff000000)
				n++;
		return n;
	}

	@Test
	public void cameraFramesReachTheScreenThroughTheCartoonFilter() {
		openCamera();
		Camera camera = main.getCamera();
		assertTrue(shadowOf(camera).isPreviewing());

		// A flat grey frame has no edge, so neither middle column holds any black.
		shadowOf(camera).invokePreviewCallback(frame(W, H, W, 120, 120));
		// The second frame's checks read this same object, so they expect the preview to draw a
		// same-sized frame into the bitmap it already holds.
		Bitmap bmp = shownBitmap();
		assertEquals(W, bmp.getWidth());
		assertEquals(H, bmp.getHeight());
		assertEquals(0, blackPixels(bmp, W / 2 - 1) + blackPixels(bmp, W / 2));

		shadowOf(camera).invokePreviewCallback(frame(W, H, W / 2, 110, 210));
		// A step from 110 to 210 at column 160 outlines both columns 159 and 160 on every row: 2 *
		// 240 = 480 black pixels, while columns 10 away from the sides stay clear.
		assertEquals(2 * H, blackPixels(bmp, W / 2 - 1) + blackPixels(bmp, W / 2));
		assertEquals(0, blackPixels(bmp, 10));
		assertEquals(0, blackPixels(bmp, W - 10));
	}

	/** A camera that another app holds: opening it fails. */
	@Implements(Camera.class)
	public static class CameraInUse extends ShadowCamera {
		/**
		 * Both open overloads are replaced, so opening fails whichever one the app calls.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}

		@Implementation
		protected static Camera open(int cameraId) {
			// Delegating makes the failure the same for either overload.
			return open();
		}
	}

	@Test
	@Config(shadows = CameraInUse.class)
	public void aCameraThatCannotOpenIsToldAndTheScreenCloses() {
		openCamera();
		// A failed open must end in this toast and a finishing host, not a crash.
		assertEquals("The camera could not be opened.", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void nextAndPreviousChangeTheFilterAndItsSupportPanel() {
		openCamera();
		View panel = view(R.id.support_panel);
		SupportView slider = view(R.id.support_view);

		// Starting on cartoon, next gives SOBELR, which has no value and hides the panel, then
		// PHOTO, which shows it.
		view(R.id.id_go_next).performClick();
		assertEquals(Filters.ID_SOBELR, preview().getSupportId());
		assertEquals(View.INVISIBLE, panel.getVisibility());

		view(R.id.id_go_next).performClick();
		assertEquals(Filters.ID_PHOTO, preview().getSupportId());
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The slider's private MIN and MAX are read by reflection to check the panel took Photo's
		// range and default value.
		assertEquals(Photo.MIN, (int) ReflectionHelpers.getField(slider, "MIN"));
		assertEquals(Photo.MAX, (int) ReflectionHelpers.getField(slider, "MAX"));
		assertEquals(Photo.PHOTO_SUP_VALUE, slider.getValue());

		view(R.id.id_go_prev).performClick();
		view(R.id.id_go_prev).performClick();
		// Back from PHOTO the steps pass SOBELR and cartoon, and the third wraps from the first
		// filter round to the last one, SOBEL.
		view(R.id.id_go_prev).performClick();
		assertEquals(Filters.ID_SOBEL, preview().getSupportId());
		assertEquals(View.INVISIBLE, panel.getVisibility());

		view(R.id.id_go_prev).performClick();
		// One more step back reaches FISH, whose value brings the panel back with Fish's range.
		assertEquals(Filters.ID_FISH, preview().getSupportId());
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(Fish.MIN, (int) ReflectionHelpers.getField(slider, "MIN"));
		assertEquals(Fish.MAX, (int) ReflectionHelpers.getField(slider, "MAX"));
	}

	@Test
	public void theSliderSetsTheFilterValueAndTheCameraKeepsItOnExit() {
		openCamera();
		SupportView slider = view(R.id.support_view);
		// The slider must already be laid out, since slide() positions the finger from its height
		// and height / 8 would be 0 otherwise.
		int height = slider.getHeight();
		assertTrue("laid out", height > 0);
		Camera camera = main.getCamera();
		byte[] lowEdge = frame(W, H, W / 2, 100, 122); // a step of grey 25, outlined at 24
		shadowOf(camera).invokePreviewCallback(lowEdge);
		// At the cartoon's default value this step is outlined, so both middle columns are black
		// on all 240 rows.
		assertEquals(2 * H, blackPixels(shownBitmap(), W / 2 - 1) + blackPixels(shownBitmap(), W / 2));

		slide(height / 8); // an eighth from the top of 16..32 is 30
		assertEquals(30, slider.getValue());
		shadowOf(camera).invokePreviewCallback(lowEdge);
		// At 30 the threshold is above the step, so the same frame now draws no outline.
		assertEquals(0, blackPixels(shownBitmap(), W / 2 - 1) + blackPixels(shownBitmap(), W / 2));
		// While the camera screen stays open the moved value is not yet written; Settings still
		// holds the cartoon default.
		assertEquals(Cartoon.CARTOON_SUP_VALUE, settings().getSupportValue(Filters.ID_CARTOON));

		view(R.id.id_go_next).performClick(); // a filter without a value, shown when leaving
		// Tearing the host down writes 30 for the cartoon filter, although another filter is
		// current by then.
		host.pause().stop().destroy();
		assertEquals(30, settings().getSupportValue(Filters.ID_CARTOON));
	}

	@Test
	public void muteTogglesTheSavedSettingTheIconAndTheShutterSound() {
		openCamera();
		ImageView mute = view(R.id.id_mute);
		// getCreatedFromResId names the resource the icon was made from, so the check is on the
		// resource, not on pixels.
		assertEquals(R.drawable.soundon, shadowOf(mute.getDrawable()).getCreatedFromResId());

		mute.performClick();
		assertTrue(settings().getMute());
		assertEquals(R.drawable.soundoff, shadowOf(mute.getDrawable()).getCreatedFromResId());

		mute.performClick();
		assertFalse(settings().getMute());
		assertEquals(R.drawable.soundon, shadowOf(mute.getDrawable()).getCreatedFromResId());

		// A third click mutes again before the shot; the frame fed next gives the shutter a
		// picture to save.
		mute.performClick();
		SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
		Camera camera = main.getCamera();
		shadowOf(camera).invokePreviewCallback(frame(W, H, W, 110, 110));
		view(R.id.take_picture).performClick();
		// The shutter waits for autofocus; reporting success lets it save and open the editor, and
		// idle() runs the steps posted for that.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		idle();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof ImageViewEditor);
		// The editor opened, so a picture was taken, yet the muted click sound was never played.
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.click));
	}

	@Test
	public void switchReopensTheOtherCamera() {
		// Camera 0 faces back at orientation 90 and camera 1 faces front at 270, so the switch has
		// two cameras to move between.
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		openCamera();
		Camera first = main.getCamera();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		view(R.id.id_go_next).performClick();
		view(R.id.id_go_next).performClick(); // photo

		// The switch must release the open camera, open the other id and preview again, keeping
		// the current filter with its panel and range.
		view(R.id.layout_switch).performClick();
		idle();
		Camera second = main.getCamera();
		assertTrue(shadowOf(first).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(second).isPreviewing());
		assertEquals(Filters.ID_PHOTO, preview().getSupportId());
		assertEquals(View.VISIBLE, view(R.id.support_panel).getVisibility());
		assertEquals(Photo.MIN, (int) ReflectionHelpers.getField(view(R.id.support_view), "MIN"));

		// A second switch goes back to id 0, so switching toggles between the two cameras.
		view(R.id.layout_switch).performClick();
		idle();
		assertTrue(shadowOf(second).isReleased());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(main.getCamera()).isPreviewing());
	}

	@Test
	public void choosingAPreviewSizeRestartsThePreviewAtThatSize() {
		// The camera's sizes, set before the app opens it.
		Camera probe = Camera.open();
		Camera.Parameters params = probe.getParameters();
		shadowOf(params).addSupportedPreviewSize(176, 144);
		shadowOf(params).addSupportedPreviewSize(352, 288);
		// The probe is released so the app's own open finds the camera free.
		probe.release();
		openCamera();

		View sizeList = view(R.id.layout_setting_content);
		// The size list starts gone and becomes visible only once the bar's opening animation has
		// run.
		assertEquals(View.GONE, sizeList.getVisibility());
		ShadowView.setUseRealViewAnimations(true); // the bar slides open in a drawn frame
		view(R.id.layout_setting_bar).performClick();
		// Drawing the window once steps the real animation; a 1x1 canvas is enough because only
		// the draw pass matters.
		main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		assertEquals(View.VISIBLE, sizeList.getVisibility());

		// The largest size within the screen's 320x470 pixels is checked.
		RadioGroup sizes = view(R.id.RG);
		// Labels read height*width in ascending order; 240*320 and 480*640 come from the shadow
		// camera besides the two sizes added above.
		String[] labels = { "144*176", "240*320", "288*352", "480*640" };
		assertEquals(labels.length, sizes.getChildCount());
		for (int i = 0; i < labels.length; i++)
			assertEquals(labels[i], ((RadioButton) sizes.getChildAt(i)).getText().toString());
		// Turned, 288x352 fits inside 320x470, while 480x640 does not, so index 2 is the checked
		// one.
		assertEquals(sizes.getChildAt(2).getId(), sizes.getCheckedRadioButtonId());

		// Choosing 480*640 restarts the preview at 640x480, so the next frame yields a bitmap of
		// that size.
		sizes.getChildAt(3).performClick();
		idle();
		Camera camera = main.getCamera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		assertEquals(640, size.width);
		assertEquals(480, size.height);
		assertTrue(shadowOf(camera).isPreviewing());
		shadowOf(camera).invokePreviewCallback(frame(640, 480, 320, 110, 210));
		Bitmap bmp = shownBitmap();
		assertEquals(640, bmp.getWidth());
		assertEquals(480, bmp.getHeight());
		// The step at column 320 of 640 outlines columns 319 and 320 on all 480 rows.
		assertEquals(2 * 480, blackPixels(bmp, 319) + blackPixels(bmp, 320));
	}

	@Test
	public void theShutterFocusesThenSavesThePictureAndOpensTheEditor() {
		openCamera();
		Camera camera = main.getCamera();
		view(R.id.id_go_next).performClick();
		view(R.id.id_go_next).performClick(); // photo, 162..222
		// A quarter down from the top of Photo's 162..222 takes 60 / 4 = 15 off the maximum,
		// giving 207.
		SupportView slider = view(R.id.support_view);
		slide(slider.getHeight() / 4); // 207
		shadowOf(camera).invokePreviewCallback(frame(W, H, W / 2, 110, 210));
		SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
		File picture = new File(AppTestSupport.APP_DIR, "sample.jpg");
		picture.delete(); // left by an earlier run

		view(R.id.take_picture).performClick();
		// The shutter only requests focus; nothing is written until the focus callback arrives.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		assertFalse(picture.exists());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		idle();

		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click));
		// This first picture raises the saved run count to 1.
		assertEquals(1, settings().getRunTime());
		// Turned, the 320x240 frame is 320 tall; the 320x470 screen shape keeps 320 * 320 / 470 =
		// 217 of its 240 columns.
		Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
		assertEquals(217, saved.getWidth()); // the frame turned, cut to the screen's shape
		assertEquals(W, saved.getHeight());
		ImageViewEditor editor = (ImageViewEditor) main.getLocalActivityManager().getCurrentActivity();
		View picView = editor.findViewById(R.id.iv);
		// The editor gets the picture, the filter and its value 207 through its ScopeView's
		// private mFilters and mDrawable, and its slider takes the same value and Photo's range.
		Filters shown = ReflectionHelpers.getField(picView, "mFilters");
		Bitmap drawn = ReflectionHelpers.getField(picView, "mDrawable");
		assertEquals(Filters.ID_PHOTO, shown.getId());
		assertEquals(207, shown.getSupportValue());
		assertEquals(217, drawn.getWidth());
		assertEquals(W, drawn.getHeight());
		SupportView editorSlider = editor.findViewById(R.id.support_view);
		assertEquals(207, editorSlider.getValue());
		assertEquals(Photo.MIN, (int) ReflectionHelpers.getField(editorSlider, "MIN"));
		assertEquals(Photo.MAX, (int) ReflectionHelpers.getField(editorSlider, "MAX"));
	}
}
