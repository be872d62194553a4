/*
 * Filters images through the native encodeSepia routine, reporting a support range of 16 to 32 and
 * starting at 29, the value every encodeSepia call receives. Native sepia state is opened after,
 * and closed after, the base class's own. Camera frames go through decode into src and are encoded
 * in one call, while bitmaps are copied and encoded in row blocks.
 */
package com.selnevel.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class Fish extends CFilterImpl {
	private Canvas mCanvas;
	private Matrix mMatrix;
	public static int MIN = 16;
	public static int MAX = 32;
	public static int FISH_SUP_VALUE = 29;
	private int iValue = FISH_SUP_VALUE;

	public Fish(int width, int height, boolean outer) {
		super(width, height, outer);
	}

	public Fish(int width, int height) {
		this(width, height, false);
	}

	/**
	 * Always reports the identity matrix, so callers apply no transform for this filter.
	 */
	public void getMatrix(Matrix m) {
		m.setValues(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 });
	}

	public int getSupportMax() {
		return MAX;
	}

	public int getSupportMin() {
		return MIN;
	}

	public void setSupportValue(int i) {
		iValue = i;
	}

	public boolean hasSupport() {
		return true;
	}

	public int getSupportValue() {
		return iValue;
	}

	public void filter(byte[] input, Bitmap bmp) {
		decode(input, src, width, height);
		encodeSepia(src, bmp, 0, height, row, width, height, iValue);
	}

	public void open() {
		super.open();
		openSepia(width, height);
		mCanvas = new Canvas();
		mMatrix = new Matrix();
		mMatrix.setValues(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 });
	}

	public int getId() {
		return Filters.ID_FISH;
	}

	public void close() {
		super.close();
		closeSepia();
		mCanvas = null;
	}

	private void encodeFish(int[] iInput, Bitmap target, int rowline,
			int copyHeight) {
		target.setPixels(iInput, 0, width, 0, rowline, width, copyHeight);
	}

	public void filter(Bitmap input, Bitmap bmp) {
		int toRead;
		// toRead is at most MAX_PER_LINE rows, all a gallery src holds; sepia is per pixel, so
		// the blocks need no overlap.
		for (int rowline = 0; rowline < height;) {
			toRead = Math.min(height - rowline, MAX_PER_LINE);
			input.getPixels(src, 0, width, 0, rowline, width, toRead);
			// The rows written start at rowline while src holds only this block, so the height
			// argument is toRead; 450 rows with a limit of 200 give blocks at rows 0, 200 and 400.
			encodeSepia(src, bmp, rowline, toRead, row, width, toRead, iValue);
			rowline += toRead;
		}
	}

	public native void openSepia(int width, int height);
	public native void encodeSepia(int[] input, Bitmap output,
			int startRow, int rowCount, int[] rowBuf, int width, int height, int value);
	public native void closeSepia();
}
