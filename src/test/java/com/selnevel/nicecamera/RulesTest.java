/*
 * Checks rules that need no screen interaction: Settings defaults and a save/load round trip,
 * Utils file naming in the paintcamera folder, and the sample size used when the editor decodes a
 * large picture. Helpers from EditorJobsTest write pictures, fill the folder and open the editor.
 */
package com.selnevel.nicecamera;

import android.content.Context;
import android.net.Uri;

import com.selnevel.camera.Filters;
import com.selnevel.camera.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The Robolectric application, used as the Context for every Settings save and load here.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void settingsDefaultsAndNoValueForFiltersWithoutSupport() {
		Settings set = new Settings();
		set.load(app);
		assertFalse(set.getMute());
		assertTrue(set.getSlice());
		// Filters with a support value default to 24, 29 and 192; filters without one return -1.
		assertEquals(24, set.getSupportValue(Filters.ID_CARTOON));
		assertEquals(29, set.getSupportValue(Filters.ID_FISH));
		assertEquals(192, set.getSupportValue(Filters.ID_PHOTO));
		assertEquals(-1, set.getSupportValue(Filters.ID_SOBEL));
		assertEquals(-1, set.getSupportValue(Filters.ID_SOBELR));
	}

	@Test
	public void settingsSaveKeepsEveryValue() {
		Settings set = new Settings();
		set.setMute(true);
		set.setSlice(false);
		set.setRuntime(7);
		set.setRate(true);
		set.setLiked(true);
		set.setSupportValue(Filters.ID_CARTOON, 17);
		set.setSupportValue(Filters.ID_FISH, 31);
		set.setSupportValue(Filters.ID_PHOTO, 200);
		set.save(app);
		Settings loaded = new Settings();
		loaded.load(app);
		assertTrue(loaded.getMute());
		assertFalse(loaded.getSlice());
		assertEquals(7, loaded.getRunTime());
		assertTrue(loaded.getRate());
		assertTrue(loaded.getLiked());
		assertEquals(17, loaded.getSupportValue(Filters.ID_CARTOON));
		assertEquals(31, loaded.getSupportValue(Filters.ID_FISH));
		assertEquals(200, loaded.getSupportValue(Filters.ID_PHOTO));
	}

	@Test
	public void utilsReuseTheOldestFileOnlyWhenPaintcameraIsFull() throws Exception {
		// fillPaintcamera(300) fills the folder and returns its oldest file; deleting
		// IM1023_120000.jpg frees one slot.
		File oldest = EditorJobsTest.fillPaintcamera(300);
		File last = new File(EditorJobsTest.paintcamera(), "IM1023_120000.jpg");
		last.delete();
		// With a slot free, new names are made: an IM1023_ file and the fixed ShareFile.jpg.
		assertTrue(Utils.getAnotherFile().getName().startsWith("IM1023_"));
		assertEquals("ShareFile.jpg", Utils.getInnerFileShare().getName());
		last.createNewFile();
		// Once the folder is full again, both calls hand back the oldest file instead of a new
		// name.
		assertEquals(oldest, Utils.getAnotherFile());
		assertEquals(oldest, Utils.getInnerFileShare());
	}

	@Test
	public void largePictureIsDecodedAtSampleSizeFour() throws Exception {
		ImageViewEditor editor = EditorJobsTest.openEditor(
				Uri.fromFile(EditorJobsTest.writeJpeg(tmp.newFile("big.jpg"), 2000, 1500)));
		ScopeView scope = editor.findViewById(R.id.iv);
		// A 2000×1500 picture is decoded at sample size 4, so the shown bitmap is 2000/4 = 500 by
		// 1500/4 = 375.
		assertEquals(4, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(scope, "param"), "sampleSize"));
		assertEquals(500, EditorJobsTest.shown(scope).getWidth());
		assertEquals(375, EditorJobsTest.shown(scope).getHeight());
	}
}
