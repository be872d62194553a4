/*
 * Value type for one camera size with its orientation and a checked flag, sortable by area.
 */
package com.selnevel.camera;

public class ParamSize implements Comparable{    
    public int width=0;
    public int height=0;
    public int oriention=0;
    public boolean checked=false;
    public ParamSize(int w,int h,int oriention)
    {
        width=w;
        height=h;
        this.oriention=oriention;
    }
    public ParamSize(int w,int h,boolean checked,int oriention)
    {
        width=w;
        height=h;
        this.checked=checked;
        this.oriention=oriention;
    }
    
    /**
     * Copy constructor; all four fields are primitives, so the copy shares nothing with p.
     */
    public ParamSize(ParamSize p)
    {
        width=p.width;
        height=p.height;
        checked=p.checked;
        oriention=p.oriention;
    }
    
    // orders by pixel area
    public int compareTo(Object object) {
        ParamSize o=(ParamSize)object;
        // Difference of areas, e.g. 640x480 against 320x240 gives 307200 - 76800 = 230400, a
        // positive result.
        return width*height-o.width*o.height;
    }

    /**
     * Equal when width, height and orientation match; checked is ignored.
     */
    public boolean equals(Object object)
    {
        boolean result=false;
        if( object instanceof ParamSize ){
            ParamSize o=(ParamSize)object;
            result=(o.width==width && o.height==height && this.oriention==o.oriention);
        }
        return result;
    }
}
