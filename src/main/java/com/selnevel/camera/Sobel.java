/*
 * Runs a native Sobel edge filter, either on a raw camera frame or on a Bitmap handled in
 * horizontal strips. The black flag chooses which of two filter IDs the instance reports and is
 * passed to native code as 1 or 0. open and close wrap the native state around the base class's
 * own.
 */
package com.selnevel.camera;

import android.graphics.Bitmap;

public class Sobel extends CFilterImpl 
{
	private int black = 1;
	
	public Sobel(int width,int height,boolean black,boolean outer)
	{
		super(width,height,outer);
		setBlack(black);
	}
	public Sobel(int width,int height,boolean black)
	{
		this(width,height,black,false);
	}
	public void setBlack(boolean black)
	{
		this.black = black ? 1 : 0;
	}	
	@Override
	public int getId() 
	{
		return black != 0 ? Filters.ID_SOBEL:Filters.ID_SOBELR;
	}	
	@Override
	public void filter(byte[] data, Bitmap bitmap) 
	{
		// The frame is decoded into src first, and then the whole height is encoded in one call
		// starting at row 0.
		decode(data,src,width,height);
		encodeSobel(src, bitmap,0,height, row,width, height,black);			
	}
	@Override
	public void open()
	{
		super.open();
		openSobel(width,height);
	}
	@Override
	public void close()
	{
		super.close();
		closeSobel();
	}
	@Override	
	public void filter(Bitmap bmp, Bitmap out)
	{
		// consecutive strips overlap by two rows
		for(int i=0;i<height;){
			int h = height-i;
			if(h > MAX_PER_LINE)
				h = MAX_PER_LINE;
			bmp.getPixels(src, 0, width, 0, i, width, h);
			encodeSobel(src, out,i,h,row,width, height,black);	
			i += h;
			if(i >= height)
				break;
			// If MAX_PER_LINE were 200 and height 500, strips would start at rows 0, 198 and 396,
			// the last being 104 rows high.
			i -= 2;				 
		}
	}	
	public native void encodeSobel(int[] data,Bitmap bitmap,int start, int h,int[] row,int width,int height,int black);
	public native void openSobel(int width,int height);
	public native void closeSobel();
}
