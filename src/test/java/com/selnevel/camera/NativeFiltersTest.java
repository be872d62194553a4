package com.selnevel.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import com.selnevel.nicecamera.CameraApplication;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The MyFilter natives, driven through Filters as the camera and the gallery editor use them. */
@RunWith(RobolectricTestRunner.class)
public class NativeFiltersTest {

	// 6x4 gallery picture: columns 0-2 are A = rgb(100,120,200) (grey 123), columns 3-5 are
	// B = rgb(150,140,120) (grey 140). Sobel gives |gx|+|gy| = 4*17 = 68 on columns 2 and 3.
	private static final int W = 6, H = 4;
	private static final int A = 0xff6478c8, B = 0xff968c78;

	private static Bitmap picture() {
		Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				bmp.setPixel(x, y, x < 3 ? A : B);
		return bmp;
	}

	/** Runs filter pos on the gallery picture (with value unless it is -1) and returns row 1. */
	private static int[] galleryRow(int pos, int value) {
		Filters f = new Filters(W, H, true);
		f.nextFilter(pos);
		if (value != -1)
			f.setSupportValue(value);
		Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		f.filter(picture(), out);
		int[] row = new int[W];
		out.getPixels(row, 0, W, 0, 1, W, 1);
		return row;
	}

	private static void assertColor(int expected, int actual) {
		assertEquals("alpha", 0xff, actual >>> 24);
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals("channel >> " + shift, (expected >> shift) & 0xff, (actual >> shift) & 0xff, 1);
	}

	@Test
	public void decodeGivesBt601Colours() {
		CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();
		assertNotEquals(0, app.initFiltersC());
		// 4x2 NV21: left 2x2 block neutral chroma with Y 16, 235, 126, 126; right block Y 81 with
		// V 240, U 90 (BT.601 red; swapping V and U would give blue).
		byte[] nv21 = { 16, (byte) 235, 81, 81, 126, 126, 81, 81, (byte) 128, (byte) 128, (byte) 240, 90 };
		int[] out = new int[8];
		new Sobel(4, 2, true).decode(nv21, out, 4, 2);
		int[] expected = { 0xff000000, 0xffffffff, 0xffff0000, 0xffff0000,
				0xff808080, 0xff808080, 0xffff0000, 0xffff0000 };
		for (int i = 0; i < 8; i++)
			assertColor(expected[i], out[i]);
	}

	@Test
	public void cartoonOutlinesEdgesAboveThresholdAndPosterizes() {
		int a = 0xff5555ff, b = 0xffaaaa55, k = 0xff000000; // A, B at 4 levels a channel
		assertArrayEquals(new int[] { a, a, k, k, b, b }, galleryRow(Filters.ID_CARTOON, 16));
		assertArrayEquals(new int[] { a, a, a, b, b, b }, galleryRow(Filters.ID_CARTOON, 32));
	}

	@Test
	public void sobelDrawsLightLinesOnBlackOrDarkLinesOnWhite() {
		int k = 0xff000000, l = 0xff222222, w = 0xffffffff, d = 0xffdddddd; // 68/2 = 0x22
		assertArrayEquals(new int[] { k, k, l, l, k, k }, galleryRow(Filters.ID_SOBEL, -1));
		assertArrayEquals(new int[] { w, w, d, d, w, w }, galleryRow(Filters.ID_SOBELR, -1));
	}

	@Test
	public void photoScalesGreyToTheWhitePoint() {
		// grey 123 * 255 / 162 = 193, / 222 = 141; grey 140 gives 220 and 160.
		int[] bright = galleryRow(Filters.ID_PHOTO, 162), dark = galleryRow(Filters.ID_PHOTO, 222);
		assertEquals(0xffc1c1c1, bright[0]);
		assertEquals(0xffdcdcdc, bright[5]);
		assertEquals(0xff8d8d8d, dark[0]);
		assertEquals(0xffa0a0a0, dark[5]);
	}

	@Test
	public void fishTonesSepiaOfTheDepth() {
		// grey g gives (g + 2v, g + v, g): 123 with v 16 and 32.
		assertEquals(0xff9b8b7b, galleryRow(Filters.ID_FISH, 16)[0]);
		assertEquals(0xffbb9b7b, galleryRow(Filters.ID_FISH, 32)[0]);
	}

	@Test
	public void galleryStripsMatchTheCameraPass() {
		int w = 8, h = 50; // taller than MAX_PER_LINE, so the gallery works in strips
		byte[] nv21 = new byte[w * h * 3 / 2];
		new Random(7).nextBytes(nv21);
		for (int pos = 0; pos < 5; pos++) {
			Filters camera = new Filters(w, h);
			camera.nextFilter(pos);
			Bitmap expected = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			camera.filter(nv21, expected);
			Bitmap input = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			input.setPixels(camera.getSrc(), 0, w, 0, 0, w, h);

			Filters gallery = new Filters(w, h, true);
			gallery.nextFilter(pos);
			Bitmap actual = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			gallery.filter(input, actual);
			assertTrue("filter " + pos, expected.sameAs(actual));
			if (pos == Filters.ID_FISH) {
				// Filters builds Fish for the camera; a gallery Fish has a src of MAX_PER_LINE rows.
				Fish fish = new Fish(w, h, true);
				fish.open();
				actual.eraseColor(0);
				fish.filter(input, actual);
				assertTrue("gallery Fish", expected.sameAs(actual));
			}
		}
	}

	@Test
	public void navigationWrapsAndRestores() {
		Filters f = new Filters(4, 4);
		f.nextFilter(0);
		f.goPrev();
		assertEquals(4, f.getPos());
		f.goNext();
		assertEquals(0, f.getPos());
		f.save();
		f.nextFilter(3);
		f.restore();
		assertEquals(0, f.getPos());
		assertEquals(Filters.ID_CARTOON, f.getId());
	}
}
