package com.selnevel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selnevel.nicecamera.AppTestSupport;
import com.selnevel.nicecamera.MainActivity;
import com.selnevel.nicecamera.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules the camera jobs rest on: the size list of the setting bar and the picture's crop. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

	private static MainActivity openCamera() {
		AppTestSupport.prepareHost();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("type", "camera");
		intent.putExtra("fid", Filters.ID_CARTOON);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static MagicCameraActivity cameraScreen(MainActivity main) {
		return (MagicCameraActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Lists sizes 0..19, size i being (200+i)x(100+i), with size `checked` checked (-1: none). */
	private static String listed(SettingBar bar, RadioGroup rg, int checked) {
		ArrayList<ParamSize> sizes = new ArrayList<ParamSize>();
		for (int i = 0; i < 20; i++)
			sizes.add(new ParamSize(200 + i, 100 + i, i == checked, 90));
		bar.doUpdate(sizes);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rg.getChildCount(); i++) {
			RadioButton rb = (RadioButton) rg.getChildAt(i);
			shown.append(rb.isChecked() ? "[" : " ").append(rb.getText().toString().split("\\*")[0].substring(1));
		}
		return shown.toString();
	}

	@Test
	public void theSettingBarListsUpToNineSizesAroundTheCheckedOne() {
		MagicCameraActivity cam = cameraScreen(openCamera());
		SettingBar bar = cam.findViewById(R.id.layout_setting_panel);
		RadioGroup rg = cam.findViewById(R.id.RG);
		// Each entry is the size's index (its height - 100), "[" marks the checked one.
		assertEquals(" 00 01[02 03 04 05 06 07 08", listed(bar, rg, 2));
		assertEquals(" 11 12 13 14 15 16 17[18 19", listed(bar, rg, 18));
		assertEquals(" 06 07 08 09[10 11 12 13 14", listed(bar, rg, 10));
		assertEquals(" 00 01 02 03 04 05 06", listed(bar, rg, -1));
	}

	private static final int W = 320, H = 240;
	// Grey of the frame's quarters: top left, top right, bottom left, bottom right.
	private static final int TL = 40, TR = 100, BL = 160, BR = 220;

	/** An NV21 frame whose four quarters have the greys TL, TR, BL and BR. */
	private static byte[] quarters() {
		byte[] nv21 = new byte[W * H * 3 / 2];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				nv21[y * W + x] = (byte) (y < H / 2 ? (x < W / 2 ? TL : TR) : (x < W / 2 ? BL : BR));
		for (int i = W * H; i < nv21.length; i++)
			nv21[i] = (byte) 128;
		return nv21;
	}

	/** The frame's quarter (TL, TR, BL or BR) that the picture's pixel x, y shows. */
	private static int quarter(Bitmap picture, int x, int y) {
		int grey = Color.green(picture.getPixel(x, y));
		int[] quarters = { TL, TR, BL, BR };
		for (int q : quarters)
			if (Math.abs(grey - (q - 16) * 255 / 219) < 20)
				return q;
		return grey;
	}

	@Test
	public void thePictureIsTheCentreOfTheFrameTurnedByTheCameraOrientation() throws Exception {
		MainActivity main = openCamera();
		Preview preview = cameraScreen(main).findViewById(R.id.preview);
		shadowOf(main.getCamera()).invokePreviewCallback(quarters());
		// The 320x470 screen shows the turned 240x320 frame scaled by 470/320, so its width
		// takes 320*320/470 = 217 of the frame's 240 rows: the centre rows 10..226.
		int[][] sizes = { { W, 217 }, { 217, W }, { W, 217 }, { 217, W } };
		// The quarters seen at the picture's corners (near its centre) as top left, top right,
		// bottom left, bottom right, for orientation 0, 90, 180 and 270. 270 is the front
		// camera, shown mirrored.
		int[][] corners = { { TL, TR, BL, BR }, { BL, TL, BR, TR }, { BR, BL, TR, TL }, { BR, TR, BL, TL } };
		for (int o = 0; o < 4; o++) {
			ReflectionHelpers.setField(preview, "mOriention", o * 90);
			assertTrue(preview.saveInner());
			Bitmap picture = BitmapFactory.decodeFile(AppTestSupport.APP_DIR + "/sample.jpg");
			String at = "orientation " + o * 90;
			assertEquals(at, sizes[o][0], picture.getWidth());
			assertEquals(at, sizes[o][1], picture.getHeight());
			int cx = picture.getWidth() / 2, cy = picture.getHeight() / 2, d = 6;
			assertEquals(at, corners[o][0], quarter(picture, cx - d, cy - d));
			assertEquals(at, corners[o][1], quarter(picture, cx + d, cy - d));
			assertEquals(at, corners[o][2], quarter(picture, cx - d, cy + d));
			assertEquals(at, corners[o][3], quarter(picture, cx + d, cy + d));
		}
	}
}
