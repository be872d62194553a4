/*
 * Filter with an adjustable support value, passed on every call to the native encodePhoto along
 * with a 0/1 flag from isFromGallery(). open and close call the base class first, then openPhoto
 * or closePhoto; both filter overloads fill the inherited src and encode the whole frame, rows 0
 * to height, in one call.
 */
package com.selnevel.camera;

import android.graphics.Bitmap;

public class Photo extends CFilterImpl{
    /**
     * Slider range 162..222 reported by getSupportMin and getSupportMax; these are static and not
     * final, so a change applies to every Photo.
     */
    public static int MIN=162;
    public static int MAX=222;  
    /**
     * Default 0xC0 = 192, inside that range.
     */
    public static final int PHOTO_SUP_VALUE=0xC0;  
    public int iValue=PHOTO_SUP_VALUE;
   
    public native void encodePhoto(int[] src,int srcOff,Bitmap bmp,int rowStart,int rows,int[] row,int width,int height,int iValue,int isGallery);
    public native void openPhoto(int width,int height,int isGallery);
    public native void closePhoto(int isGallery);
    
    public Photo(int width,int height)
    {
        this(width,height,false);
        iValue=PHOTO_SUP_VALUE;
    }
    
    public Photo(int width,int height,boolean inGallery)
    {
        super(width,height,inGallery);
    }
    
    @Override
    public boolean hasSupport()
    {
        return true;
    }
    
    @Override
    public int getSupportValue() {
        return iValue;
    }

    @Override
    public void setSupportValue(int value){
        this.iValue=value;
    }

    @Override
    public int getSupportMin() {
        return MIN;
    }

    @Override
    public int getSupportMax() {
        return  MAX;
    }

    @Override
    public int getId() {
        return Filters.ID_PHOTO;
    }
   
    @Override
    public void open()
    {
        super.open();
        openPhoto(width,height,isFromGallery()?1:0);
    }
    
    @Override
    public void close()
    {
        super.close();
        closePhoto(isFromGallery()?1:0);
    }
    
    
    @Override
    public void filter(byte[] data,Bitmap dstBitmap)
    {
        decode(data,src,width,height);
        encodePhoto(src,0,dstBitmap,0,height,row,width,height,iValue,isFromGallery()?1:0);
    }
   
    @Override
    public void filter(Bitmap input, Bitmap dst) {
        // Copies input into src with stride width; input must be at least width x height or
        // getPixels throws.
        input.getPixels(src,0,width,0,0,width,height);
        encodePhoto(src,0,dst,0,height,row,width,height,iValue,isFromGallery()?1:0);
    }
   
    
}
