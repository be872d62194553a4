/*
 * Cartoon filter backed by native code, with an adjustable threshold between MIN and MAX, starting
 * at CARTOON_SUP_VALUE, passed to every encodeCartoon call. open() allocates the base buffers and
 * then the native state, and close() frees both.
 */
package com.selnevel.camera;

import android.graphics.Bitmap;

public class Cartoon extends CFilterImpl {
	
	public static int MIN = 16;
	public static int MAX = 32;
	public static int CARTOON_SUP_VALUE = 24;
	
	private int iValue=CARTOON_SUP_VALUE;
	
	public Cartoon(int iW, int h, boolean fromGallery) {
		super(iW, h, fromGallery);
	}

	public Cartoon(int iW, int h) {
		this(iW, h, false);
	}
	
	public void setSupportValue(int i){
		iValue=i;
	}

	public int getId() {
		return Filters.ID_CARTOON;
	}
	
	public int getSupportMax(){
		return MAX;
	}
	
	public int getSupportMin(){
		return MIN;
	}
	
	public boolean hasSupport(){
		return true;
	}
	
	public int getSupportValue(){
		return iValue;
	}

	/**
	 * filter the input data and set it to bitmap
	 */
	
	public void filter(byte[] input, Bitmap bmp) {
		// Decodes the whole frame into src, so src must be full-frame sized, which open() provides
		// for camera input.
		decode(input, src, width, height);
		encodeCartoon(src, bmp,0,height,row,width,height, iValue);

	}
	
	public void filter(Bitmap input, Bitmap bmp) {
		// consecutive blocks overlap by two lines
		for (int rowline=0;rowline<height;rowline-=2){

			int copyHeight=height-rowline;
			if(copyHeight>MAX_PER_LINE)copyHeight=MAX_PER_LINE;
			
			input.getPixels(src, 0, width, 0, rowline, width, copyHeight);
			encodeCartoon(src, bmp,rowline,copyHeight,row,width,height, iValue);
			
			rowline+=copyHeight;
			if(rowline>=height)break;
		}
	}

	public void open() {
		super.open();
		openCartoon(width,height);
	}

	
	public void close() {
		super.close();
		closeCartoon();
	}
	
	public native void openCartoon(int width,int height);
	public native void closeCartoon();
	
	public native void encodeCartoon(int[] src, Bitmap bmp,int rowStart,int lineCount,int row[],int width,int height, int threshold);
}
