/*
 * A sepia filter: the base class decodes each camera frame into src, then native code writes the
 * sepia result into the bitmap. open and close pair the base class setup and teardown with the
 * native openSepia and closeSepia.
 */
package com.selnevel.camera;

import android.graphics.Bitmap;

public class Sepia extends CFilterImpl {

	

	public Sepia(int width , int height) {
		this(width,height,false) ;
	}
	

	public Sepia(int width, int height, boolean outer) {
		super(width, height, outer);

	}

	@Override
	public void filter(byte[] input, Bitmap bmp) {
		decode(input,src,width,height) ;
		encodeSepia(src,bmp,width,height) ;
		
		
	}

	@Override
	public void open() {
		super.open();
		openSepia(width,height) ;
	}

	@Override
	public void filter(Bitmap input, Bitmap bmp) {
		
	}

	public native void openSepia(int width , int height) ;
	public native void encodeSepia( int pixels[],  Bitmap bmp, int width , int height);
	@Override
	public void close() {
		super.close();
		closeSepia() ;
	}

	public native void closeSepia() ;

	
}
