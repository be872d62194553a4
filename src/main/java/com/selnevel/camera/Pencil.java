/*
 * Pencil-style filter over CFilterImpl whose work is done by native methods: initPencil runs after
 * the base open, and each byte-array frame goes through decode into the inherited src buffer
 * before filterPencil takes src and bmp.
 */
package com.selnevel.camera;

import android.graphics.Bitmap;

public class Pencil extends CFilterImpl
{
    
    public native int filterPencil(int[] src,Bitmap bmp,int width,int height);
    
    public Pencil(int width,int height)
    {
        this(width,height,false);
    }
    
    public Pencil(int width,int height,boolean fromGallery)
    {
        super(width,height,fromGallery);
    }

    @Override
    public void open()
    {
        super.open();
        initPencil();
    }
    
    @Override
    public void close()
    {
        super.close();
    }
    
    public native int initPencil();
    
    @Override
    public void filter(byte[] input,Bitmap bmp)
    {
        decode(input,src,width,height);
        filterPencil(src, bmp,width, height);
    }  
    
    @Override
    public void filter(Bitmap input,Bitmap bmp)
    {
        
    }
}
