/*
 * Filters camera frames in native code: each frame goes through decodeYUV into src, then
 * encodePoster writes the bitmap using a support value that starts at 24. Native poster state is
 * opened after, and closed after, the base class's own.
 */
package com.selnevel.camera;

import android.graphics.Bitmap;

public class Imagine extends CFilterImpl {
	private int iValue = 24;
	
	public Imagine(int width, int height, boolean outer) {
		super(width, height, outer);
	}

	public Imagine(int width, int height) {
		this(width, height, false);
	}

	public void filter(byte[] input, Bitmap bmp) {
		decodeYUV(input, src, width, height);
		encodePoster(src, bmp, width, height, iValue);
	}

	@Override
	public void filter(Bitmap input, Bitmap bmp) {
	}

	/**
	 * Stored as given and used from the next frame on.
	 */
	public void setSupportValue(int i) {
		iValue = i;
	}

	public boolean hasSupport() {
		return true;
	}

	public int getSupportValue() {
		return iValue;
	}

	@Override
	public void open() {
		super.open();
		openPoster(width, height);
	}

	@Override
	public void close() {
		super.close();
		closePoster();
	}

	public native void encodePoster(int[] input, Bitmap output, int width,
			int height, int value);

	public native void openPoster(int width, int height);

	public native void closePoster();

}
