/*
 * A vertical slider view that maps a value in [MIN, MAX] linearly to a y position, with MIN at the
 * bottom and MAX at the top. Touches set y, recompute the value and notify the Listener, either on
 * every event or, in restricted mode, only when the finger lifts. setValue maps the other way,
 * from value to y. onSizeChanged reapplies the current value once the height is known, and after
 * onDestroy recycles the bitmap nothing is drawn.
 */
package com.selnevel.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.selnevel.nicecamera.R;

public class SupportView extends LinearLayout{
	
	private int bTop = 0;
	private int bLeft = 0;
	private int bHeight;
	private int bWidth;
	private int yvalue;
	
	private int value = 24;
	private int MIN = 16;
	private int MAX = 32;
	private int IMAGE_HEIGHT = 4; 
	private int IMAGE_WIDTH;
	
	private int iType;
	
	private Bitmap slider;   
    
    private Paint paint;
    
    private Listener listener;
    
    private boolean restrict = false;
    
	public SupportView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The drawable must be a BitmapDrawable for this cast to work, and its size is used later
		// to centre the slider and keep it inside the view.
		BitmapDrawable draw = (BitmapDrawable)context.getResources().getDrawable( R.drawable.slider);  
		slider = draw.getBitmap();
		IMAGE_HEIGHT = slider.getHeight();
		IMAGE_WIDTH = slider.getWidth();

		this.setOnTouchListener(touch);	
		
	}
	
	public void setRestrict(boolean flag) {
		this.restrict = flag;
	}
	
	public void setListener(Listener l) {
		this.listener = l;
	}
	
	public void setType(int type) {
		iType = type;
	}
	
	public void onDestroy(){
		if(slider != null)
			slider.recycle();
		slider = null;
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(bWidth != 0 && bHeight != 0 && slider != null){
			// A yvalue of 0 counts as unset; with bHeight 200 and the default value 24 in 16..32,
			// y = 200 - 8*200/16 = 100.
			if(yvalue == 0){
				yvalue = bTop + bHeight - (value - MIN)*bHeight/(MAX - MIN) ;
			}
			int y = yvalue;
			int x = (int)((bWidth - IMAGE_WIDTH)*0.5f + 0.5f);	
            if(y < 0)
            	y = 0;
            // Clamping keeps the whole slider bitmap inside the view height.
            if(y > bHeight - IMAGE_HEIGHT)
            	y = bHeight - IMAGE_HEIGHT;
            if(!slider.isRecycled())
            	canvas.drawBitmap( slider, x, y, null);       
		}
    }
    
    public void onUpdate(int y,boolean up){  
        if(y < 0)
        	y = 0;
        // The clamp allows y to equal bHeight, which maps to MIN.
        if(y >= bHeight)
        	y = bHeight;
        updateValue(y,up);
        invalidate();  
    }  
    
	private void updateValue(int y, boolean up) {
		yvalue = y;
		int fromBottom = bHeight - y;
		// With bHeight 200 and y 50: fromBottom = 150 and value = 16 + 16*150/200 = 28, using integer
		// division.
		value = MIN + (MAX - MIN)*fromBottom/(bHeight);
		
		// in restricted mode the listener is only told when the finger is lifted
		if (listener != null && (!restrict 
				|| (restrict && up))){
			listener.onChange(value);
		}
	}
    
    /**
     * The slider is not moved here, so call setValue afterwards, and MAX must differ from MIN
     * because setValue and onDraw divide by their difference.
     */
    public void setRange(int min,int max){
    	MAX = max;
    	MIN = min;
    }
    
    public void setValue(int v){
    	value = v;
    	// With bHeight 200 and range 16..32, a value of 20 gives y = 200 - 4*200/16 = 150.
    	yvalue = bHeight - (value - MIN)*bHeight/(MAX - MIN) ;
    	invalidate();
    }
    
    public int getValue(){
    	return value;
    }
	
	private View.OnTouchListener touch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int y = (int) event.getY();
			if(y < 0)
				y = 0;
			if(y >= bHeight)
				y = bHeight;
			// Masking with ACTION_MASK strips the pointer index, leaving the plain action code.
			onUpdate(y, (event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP);
			return true;
		}
	};
	
    protected void onFinishInflate(){
    	super.onFinishInflate();
    }
    
    /**
     * A zero size falls back to the measured getHeight or getWidth, and the slider is repositioned
     * only once a height is known.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
    	bHeight = h;
    	if(bHeight ==0)
    		bHeight = getHeight();    	
    	bWidth = w;
    	if(bWidth == 0)
    		bWidth = getWidth();    	
    	if(bHeight !=0){
    		setValue(value);
    	}
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	public static interface Listener {
		public void onChange(int value);
	}

}
