/*
 * Static file helpers: a storage check, a fixed internal output path, and naming of output images
 * in a paintcamera folder on external storage. Both folder helpers hand back the oldest file for
 * reuse once the folder holds 1024 or more entries.
 */
package com.selnevel.nicecamera;

import android.os.Environment;

import java.io.File;
import java.util.Calendar;

public class Utils {
	/**
	 * Returns the entry with the smallest lastModified; on a tie the first one listed is kept, and
	 * an empty folder gives null.
	 */
	private static File findOldestFile(File dir) {
		File[] files = dir.listFiles();
		long oldestTime = Long.MAX_VALUE;
		File oldest = null;
		for (int i = 0; i < files.length; i++) {
			if (files[i].lastModified() < oldestTime) {
				oldestTime = files[i].lastModified();
				oldest = files[i];
			}
		}
		return oldest;
	}

	public static boolean hasStorage() {
		File dir = Environment.getExternalStorageDirectory();
		return dir.exists();
	}

	public static File getInnerFile() {
		File file = new File("/data/data/com.selnevel.nicecamera/sample.jpg");
		if (file.exists()) {
			// Any earlier file is deleted so the caller gets a path with nothing at it.
			file.delete();
		}
		return file;
	}

	public static File getInnerFileShare() {
		File dir = Environment.getExternalStorageDirectory();
		int MAX_COUNT = 1024;
		try {
			String path = dir.getAbsolutePath();
			File newDir = new File(path + "/paintcamera");
			if (!newDir.exists()) {
				newDir.mkdirs();
			}

			Calendar cal = Calendar.getInstance();
			int h = cal.get(Calendar.HOUR_OF_DAY);
			int m = cal.get(Calendar.MINUTE);
			int s = cal.get(Calendar.SECOND);

			// realcount alone decides reuse; below the limit the returned name is always
			// ShareFile.jpg.
			int realcount = newDir.list().length;
			int count = newDir.list().length % MAX_COUNT;
			String fileName = "ShareFile";

			File file = new File(
					newDir.getAbsolutePath() + "/" + fileName + ".jpg");
			// when the folder is full, reuse the oldest file
			if (realcount >= MAX_COUNT) {
				file = findOldestFile(newDir);
			}
			return file;
		} catch (Exception exp) {

		}
		return null;
	}

	public static int getMaxSize() {
		return 640 * 1000;
	}

	public static File getAnotherFile() {
		File dir = Environment.getExternalStorageDirectory();
		int MAX_COUNT = 1024;
		try {
			String path = dir.getAbsolutePath();
			File newDir = new File(path + "/paintcamera");
			if (!newDir.exists()) {
				newDir.mkdirs();
			}

			Calendar cal = Calendar.getInstance();
			int h = cal.get(Calendar.HOUR_OF_DAY);
			int m = cal.get(Calendar.MINUTE);
			int s = cal.get(Calendar.SECOND);

			int realcount = newDir.list().length;
			int count = newDir.list().length % MAX_COUNT;
			// Example: 5 entries at 14:03:09 gives IM0005_140309.jpg; the index wraps at 1024, but
			// the name is only used below that count.
			String fileName = String.format("IM%04d_%02d%02d%02d", count, h, m, s);

			File file = new File(
					newDir.getAbsolutePath() + "/" + fileName + ".jpg");
			// when the folder is full, reuse the oldest file
			if (realcount >= MAX_COUNT) {
				file = findOldestFile(newDir);
			}
			return file;
		} catch (Exception exp) {

		}
		// Reached only when an exception was thrown while building the path.
		return null;
	}
}
