/*
 * Applies a native edge filter to camera frames. open allocates the base buffers and then the
 * native state, filter decodes the raw frame into src and passes it to encodeEdege for drawing,
 * and close frees both.
 */
package com.selnevel.camera;

import android.graphics.Bitmap;

public class Edege extends CFilterImpl {
	public Edege(int iW, int h) {
		super(iW, h);
	}

	/**
	 * filter the input data and set it to bitmap
	 */
	public void filter(byte[] input, Bitmap bmp) {
		decode(input, src, width, height);

		encodeEdege(src, bmp, width, height);
	}

	public void filter(Bitmap input, Bitmap bmp) {

	}

	public void open() {
		super.open();
		openEdege( width, height);
	}

	
	public void close() {
		super.close();
		closeEdege();
	}
	
	public native void openEdege(int width, int height);
	public native void closeEdege();
	
	public native void encodeEdege(int[] src, Bitmap bmp, int width, int height);
}
