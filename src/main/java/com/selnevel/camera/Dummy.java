/*
 * Pass-through filter that copies decoded camera frames, or gallery bitmap blocks, into the target
 * bitmap without changing colours.
 */
package com.selnevel.camera;

import android.graphics.Bitmap;

public class Dummy extends CFilterImpl {
	public Dummy(int iW, int h) {
		this(iW, h, false);
	}
	
	public Dummy(int iW, int h, boolean fromGallery) {
		super(iW, h, fromGallery);
	}

	public int getId() {
		return Filters.ID_DUMMY;
	}

	/**
	 * filter the input data and set it to bitmap
	 */
	
	
	public void filter(byte[] input, Bitmap bmp) {
		decode(input, src, width, height);

		// Sets the alpha byte of every pixel to 0xff, so the bitmap gets opaque pixels whatever
		// alpha the native decode left.
		for(int i=0;i<src.length;i++){
			src[i]|=0xff000000;
		}
		bmp.setPixels(src, 0, width, 0, 0, width, height);
	}

	private void encodeDummy(int[] iInput, Bitmap target, int rowline, int copyHeight){
		target.setPixels(iInput, 0, width, 0, rowline, width, copyHeight);
	}
	
	
	public void filter(Bitmap input, Bitmap bmp) {
		// consecutive blocks overlap by two lines
		for(int rowline=0;rowline<height;rowline-=2){
			int copyHeight=height-rowline;
			if(copyHeight>MAX_PER_LINE)copyHeight=MAX_PER_LINE;
			
			input.getPixels(src, 0, width, 0, rowline, width, copyHeight);
			encodeDummy(src,bmp,rowline,copyHeight);
			
			rowline+=copyHeight;
			if(rowline>=height)break;
		}

		
	}
}
