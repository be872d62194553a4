package com.selnevel.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A filter that Filters opens, runs on camera frames or gallery bitmaps, and closes.
 */
public interface CFilter {
	public void open();

	public void close();

	public void filter(byte[] input, Bitmap bmp);

	public void filter(Bitmap input, Bitmap bmp);

	public int getId();

	public void getMatrix(Matrix m);

	public int[] getSrc();

	public boolean hasSupport();

	public int getSupportValue();

	public void setSupportValue(int value);

	public int getSupportMin();

	public int getSupportMax();
}
