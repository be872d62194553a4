package com.selnevel.nicecamera;

import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.selnevel.camera.Filters;
import com.selnevel.camera.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ImageViewEditor editor;
	private ScopeView scope;

	@Before
	public void openPictureInEditor() throws Exception {
		// Registered before the editor opens, so the app's inserts and updates reach a provider
		// and the resolver shadow records them.
		Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		// A new temporary file per test keeps the tests from seeing each other's pictures.
		editor = openEditor(Uri.fromFile(writeJpeg(tmp.newFile("p.jpg"), 320, 240)));
		scope = editor.findViewById(R.id.iv);
	}

	@Test
	public void sliderSetsFilterValueAndKeepsItInSettings() {
		View panel = editor.findViewById(R.id.support_panel_id);
		// A quarter down the panel from the cartoon's 16..32 range gives 32 - 16 / 4 = 28.
		int y = panel.getHeight() / 4;
		touch(panel, MotionEvent.ACTION_DOWN, 10, y);
		touch(panel, MotionEvent.ACTION_UP, 10, y);
		assertEquals(28, filters(scope).getSupportValue());
		// Unlike the camera screen, the editor has written the value to Settings as soon as the
		// finger lifts.
		Settings set = new Settings();
		set.load(editor);
		assertEquals(28, set.getSupportValue(Filters.ID_CARTOON));
	}

	@Test
	public void verticalSwipePastMiddleSwitchesFilterAndPanel() {
		View panel = editor.findViewById(R.id.imageview_panel);
		int h = scope.getHeight();
		// Copied so the comparison has its own pixels, whatever the view later does with the
		// bitmap it holds.
		Bitmap cartoon = shown(scope).copy(Bitmap.Config.ARGB_8888, false);
		// A drag down over three quarters of the height goes to the previous filter, SOBEL, which
		// has no value and so hides the panel.
		swipe(scope, h / 8, h * 7 / 8);
		assertEquals("previous", Filters.ID_SOBEL, filters(scope).getId());
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(shown(scope).sameAs(cartoon));

		// Dragging back up returns to cartoon and draws exactly the same picture as before.
		swipe(scope, h * 7 / 8, h / 8);
		assertEquals("next", Filters.ID_CARTOON, filters(scope).getId());
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(shown(scope).sameAs(cartoon));

		// Each of these drags covers only a quarter of the height, so neither passes the middle.
		swipe(scope, h * 7 / 8, h * 5 / 8);
		swipe(scope, h / 8, h * 3 / 8);
		assertEquals("short swipes keep the filter", Filters.ID_CARTOON, filters(scope).getId());
	}

	@Test
	public void rotateTurnsThePicture() {
		editor.findViewById(R.id.btn_rotate).performClick();
		assertEquals(90, (int) ReflectionHelpers.getField(scope, "mAngle"));
		// Mapping the top edge (0,0)-(320,0) through the draw matrix shows the 90-degree turn:
		// equal x at both ends and a growing y, so the edge runs downward.
		float[] corners = { 0, 0, 320, 0 };
		((Matrix) ReflectionHelpers.getField(scope, "mDrawMatrix")).mapPoints(corners);
		assertEquals("the top edge is drawn vertical", corners[0], corners[2], 0.5f);
		assertTrue(corners[3] > corners[1]);
	}

	@Test
	public void pauseAndResumeDrawThePictureAtTheAngleItHolds() {
		editor.findViewById(R.id.btn_rotate).performClick();
		LocalActivityManager host = ((MainActivity) editor.getParent()).getLocalActivityManager();
		// Pausing and resuming the child screens through the host's manager sets mAngle back to 0,
		// and the draw matrix must match it, drawing the top edge level.
		host.dispatchPause(false);
		host.dispatchResume();
		assertEquals(0, (int) ReflectionHelpers.getField(scope, "mAngle"));
		float[] corners = { 0, 0, 320, 0 };
		((Matrix) ReflectionHelpers.getField(scope, "mDrawMatrix")).mapPoints(corners);
		assertEquals("the top edge is drawn level", corners[1], corners[3], 0.5f);
	}

	@Test
	public void sliderMovedAfterASaveSavesAgainAndKeepsThePictureIfItIsGone() throws Exception {
		// Save, move the slider, save again: two toasts show that a move after a save allows
		// another save.
		editor.findViewById(R.id.btn_save).performClick();
		View panel = editor.findViewById(R.id.support_panel_id);
		touch(panel, MotionEvent.ACTION_DOWN, 10, panel.getHeight() / 4);
		touch(panel, MotionEvent.ACTION_UP, 10, panel.getHeight() / 4);
		editor.findViewById(R.id.btn_save).performClick();
		assertEquals(2, ShadowToast.shownToastCount());

		// With the source file deleted, a further slider move must still leave the shown bitmap
		// usable, not recycled.
		new File(tmp.getRoot(), "p.jpg").delete();
		touch(panel, MotionEvent.ACTION_DOWN, 10, panel.getHeight() / 2);
		touch(panel, MotionEvent.ACTION_UP, 10, panel.getHeight() / 2);
		assertFalse(shown(scope).isRecycled());
	}

	@Test
	public void saveWritesJpegAddsItToMediaStoreAndTellsTheUser() {
		editor.findViewById(R.id.btn_save).performClick();
		File[] files = paintcamera().listFiles();
		assertEquals(1, files.length);
		// The folder starts empty, so the saved file's index is 0000, followed by six digits.
		assertTrue(files[0].getName(), files[0].getName().matches("IM0000_\\d{6}\\.jpg"));
		assertEquals(320, BitmapFactory.decodeFile(files[0].getPath()).getWidth());
		ShadowContentResolver resolver = shadowOf(editor.getContentResolver());
		// One insert into external images, with the file's path in DATA and image/jpeg as its
		// type.
		assertEquals(1, resolver.getInsertStatements().size());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
		ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals(files[0].getPath(), row.getAsString(MediaStore.Images.ImageColumns.DATA));
		assertEquals("image/jpeg", row.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
		assertEquals("Picture saved.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveIntoFullFolderReusesOldestFileAndUpdatesItsRow() throws Exception {
		// File 7 of 1024 is the oldest; with the folder at 1024 files the save overwrites it (its
		// height becomes 240), and its row, selected by its path, is updated instead of a new one
		// inserted.
		File oldest = fillPaintcamera(7);
		editor.findViewById(R.id.btn_save).performClick();
		assertEquals(1024, paintcamera().list().length);
		assertEquals(240, BitmapFactory.decodeFile(oldest.getPath()).getHeight());
		ShadowContentResolver resolver = shadowOf(editor.getContentResolver());
		assertTrue(resolver.getInsertStatements().isEmpty());
		assertEquals(1, resolver.getUpdateStatements().size());
		assertArrayEquals(new String[] { oldest.getPath() }, resolver.getUpdateStatements().get(0).getSelectionArgs());
		assertEquals("Picture saved.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareWritesShareFileAndOffersMailAndFacebook() throws Exception {
		// The next test installs a sender under another package and nothing starts, so the
		// installed package decides whether the chooser opens.
		addImageSender(new ComponentName("com.example.mail", "com.example.mail.Compose"));
		editor.findViewById(R.id.btn_share).performClick();
		File shared = new File(paintcamera(), "ShareFile.jpg");
		assertNotNull(BitmapFactory.decodeFile(shared.getPath()));
		// The chooser wraps one ACTION_SEND aimed at the installed package with the ShareFile URI
		// as stream, plus one LabeledIntent for FacebookService carrying the file's absolute path
		// as "target".
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.example.mail", send.getPackage());
		assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
		Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, extra.length);
		LabeledIntent facebook = (LabeledIntent) extra[0];
		assertEquals(FacebookService.class.getName(), facebook.getComponent().getClassName());
		assertEquals(shared.getAbsolutePath(), facebook.getStringExtra("target"));
	}

	@Test
	public void shareWithoutMailOrBluetoothAppStartsNothing() throws Exception {
		addImageSender(new ComponentName("com.example.viewer", "com.example.viewer.Show"));
		editor.findViewById(R.id.btn_share).performClick();
		assertNull(shadowOf(editor).getNextStartedActivity());
	}

	@Test
	public void backToCameraStartsCameraWithTheEditorsFilter() {
		// Dragging up past the middle from cartoon moves next to SOBELR, which the camera intent
		// must carry as fid; the editor then finishes.
		swipe(scope, scope.getHeight() * 7 / 8, scope.getHeight() / 4);
		editor.findViewById(R.id.btn_open_camera).performClick();
		Intent camera = shadowOf(editor).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals("camera", camera.getStringExtra("type"));
		assertEquals(Filters.ID_SOBELR, camera.getIntExtra("fid", -1));
		assertTrue(editor.isFinishing());
	}

	/** Installs an app whose activity takes ACTION_SEND of image/jpeg. */
	private void addImageSender(ComponentName activity) throws Exception {
		shadowOf(editor.getPackageManager()).addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/jpeg");
		// Implicit activity starts add CATEGORY_DEFAULT to the intent, so a filter without it
		// would not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(editor.getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	/**
	 * Host stand-in for the media provider: Robolectric's FakeMediaProvider refuses the _data
	 * column that the app writes. The content resolver's shadow records the calls.
	 */
	public static class MediaStandIn extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Returns nothing; the checks read the resolver shadow's records, not this provider's
		 * data.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		/**
		 * Answers with row id 1 appended, so the caller gets a row URI back; update reports one
		 * row changed.
		 */
		@Override public Uri insert(Uri uri, ContentValues v) { return ContentUris.withAppendedId(uri, 1); }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
	}

	/** Opens the picture in MainActivity as the gallery does and lets the slice animation end. */
	static ImageViewEditor openEditor(Uri picture) {
		AppTestSupport.prepareHost();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("type", "gallery").setData(picture);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ImageViewEditor editor = (ImageViewEditor) main.getLocalActivityManager().getCurrentActivity();
		// 4000 ms of looper time must outlast the slice animation, since finishAnimation asserts
		// it has ended.
		finishAnimation(editor.findViewById(R.id.iv), 4000);
		return editor;
	}

	/**
	 * Lets the animation just started on the view run to its end. Robolectric's animation runner
	 * clears a finished animation but, unlike ViewGroup.finishAnimatingView on a device, never
	 * calls View.onAnimationEnd; so it is called here as the framework would.
	 */
	static void finishAnimation(View view, long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		assertNull("the animation has ended", view.getAnimation());
		// Only called once the animation is cleared, as the framework would on a device.
		ReflectionHelpers.callInstanceMethod(view, "onAnimationEnd");
		// Runs whatever onAnimationEnd queued before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertShowsCartoonOf(ImageViewEditor editor, Uri picture) {
		ScopeView scope = editor.findViewById(R.id.iv);
		assertEquals(Filters.ID_CARTOON, filters(scope).getId());
		Bitmap plain = BitmapFactory.decodeFile(picture.getPath());
		assertEquals(plain.getWidth(), shown(scope).getWidth());
		// Same width as the decoded file but different pixels shows the filter ran on this
		// picture.
		assertFalse("the cartoon filter changed the picture", shown(scope).sameAs(plain));
	}

	/** A JPEG with stripes and a gradient, so that filters have edges to work on. */
	static File writeJpeg(File file, int w, int h) throws Exception {
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			int x = i % w, y = i / w;
			// A 16-pixel checkerboard in red 40 or 220, for example x = 16, y = 0 gives (1 + 0) %
			// 2 = 1, so red 220, with green rising along x and blue along y.
			int v = ((x / 16 + y / 16) % 2 == 0) ? 40 : 220;
			pixels[i] = 0xff000000 | (v << 16) | ((x * 255 / w) << 8) | (y * 255 / h);
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	/** Makes paintcamera/ full with 1024 empty files; the one at index oldest is the oldest. */
	static File fillPaintcamera(int oldest) throws Exception {
		File dir = paintcamera();
		dir.mkdirs();
		File found = null;
		for (int i = 0; i < 1024; i++) {
			File f = new File(dir, String.format("IM%04d_120000.jpg", i));
			f.createNewFile();
			// Times are in milliseconds, so 1_000_000_000 is earlier than every other file's
			// 2_000_000_000 + i * 1000.
			f.setLastModified(i == oldest ? 1_000_000_000L : 2_000_000_000L + i * 1000L);
			// found ends as the file made at index oldest, left alone for every other index.
			found = i == oldest ? f : found;
		}
		return found;
	}

	static File paintcamera() {
		return new File(Environment.getExternalStorageDirectory(), "paintcamera");
	}

	static Filters filters(ScopeView scope) {
		return ReflectionHelpers.getField(scope, "mFilters");
	}

	static Bitmap shown(ScopeView scope) {
		return ReflectionHelpers.getField(scope, "mDrawable");
	}

	private static void touch(View v, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and up go at the same instant and spot, so a pair of calls makes a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A drag from fromY to toY in ten moves, then the finger is lifted. */
	private static void swipe(View v, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		int x = v.getWidth() / 4;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 30 ms apart, each a tenth of the way; from 30 to 210 that is 18 pixels a
			// move, and the lift comes 30 ms after the last one.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x,
					fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x, toY, 0));
		// Lets any work queued by the gesture run before the caller's asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
