/*
 * Shows one of two bitmaps decoded from the app's assets and flips between them with a page-fold
 * effect split at the view's horizontal centre line. setImageResource decodes both names, and
 * updateDrawable adopts them and has configureBounds give each slot a layout matrix. A
 * ScopeAnimation then feeds scroll positions to onScrollOn, which fixes the direction and reloads
 * the second bitmap when it is missing; onDraw paints flat halves plus a perspective-squashed
 * folding half from scrollY. When the animation ends, onScrollEnd swaps the second bitmap into the
 * main slot, iSwitchCount's parity flips the layouts, and the listener hears the phase; onDraw,
 * onScrollOn and onScrollEnd share this state under the view's own lock.
 */
package com.selnevel.nicecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainView extends View {
	
	/**
	 * Direction codes held in mScrollDir and compared by value: UNKNOWN means no flip is under
	 * way, DOWN is chosen when positions rise above the first one, UP otherwise.
	 */
	static class SCROLL_DIR {
		public static int SCROLL_UNKNOWN = 0;
		public static int SCROLL_UP = 2;
		public static int SCROLL_DOWN = 1; 
	}
	private Paint mPaint;
	private Paint mBorderPaint;
	private Paint	mRectPaint;
	
	/**
	 * Bitmap shown between flips; mDrawMatrix maps it into the padded view, and the cached size
	 * feeds onDraw's early-return check.
	 */
	private Bitmap mDrawable;
	private Matrix	mDrawMatrix;
	private int		mDrawableWidth;
	private int		mDrawableHeight;
	/**
	 * Bitmap revealed by a flip; it may be null until onScrollOn loads it, and onScrollEnd moves
	 * it into the main slot.
	 */
	private Bitmap	mAnotherDrawable;
	private int		mAnotherDrawableWidth;
	private int		mAnotherDrawableHeight;
	private Matrix	mAnotherMatrix;
	
	private int mScrollDir;
	
	/**
	 * Scratch matrices reused by doDraw: mTmpMatrix holds the layout matrix plus any spin, and
	 * mTransMatrix holds the final matrix passed to drawBitmap.
	 */
	private Matrix	mTransMatrix;
	/**
	 * Fold position in view pixels: -1 between flips, otherwise 0..height; the folding half
	 * collapses onto the centre line at height/2 and is undistorted at 0 and height.
	 */
	private int scrollY = -1;
	private Matrix mTmpMatrix;
	
	private ImageParam param;
	/**
	 * Only ever 0, 90, 180 or 270, applied about the view centre by configureBound.
	 */
	private int mAngle = 0;
	
	/**
	 * Identity matrix concatenated into every bitmap draw, so changing its values changes every
	 * drawn half at once.
	 */
	private Matrix mFilterMatrix = new Matrix();
	private Context ctx;
	/**
	 * Counts ended animations; its parity picks which slot gets the full-width layout and which
	 * asset name onScrollOn loads next.
	 */
	private int iSwitchCount = 0;
	/**
	 * Spin angle for short bitmaps, growing by 4 on each doDraw call that spins and never wrapped.
	 */
	private int mRotateAngle = 0;
	private FilterChangeListener mListener;
	/**
	 * 0 for startAnim and 1 for resetAnim; used as the ScopeAnimation flag and reported to the
	 * listener when the animation ends.
	 */
	private int	mPhase;
	
	public MainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
		initImageView();
	}
	
	public MainView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		ctx = context;
	}
	
	public MainView(Context context) {
		super(context);
		ctx = context;
		initImageView();
	}
	
	/**
	 * ctx is assigned before this call because the fill colour for the area behind the folding
	 * half is read through it; the matrices and paints made here are reused by every draw.
	 */
	private void initImageView() {
		mTransMatrix = new Matrix();
		mDrawMatrix = new Matrix();
		mAnotherMatrix = new Matrix();
		mTmpMatrix = new Matrix();
		mPaint = new Paint();
		mBorderPaint = new Paint();
		mBorderPaint.setStyle(android.graphics.Paint.Style.STROKE);
		mRectPaint = new Paint();
		mRectPaint.setColor(ctx.getResources().getColor(R.color.mainview_color));
		mFilterMatrix.setValues(new float [] {1,0,0,0,1,0,0,0,1});
		setClickable(true);
		setLongClickable(true);		
	}
	
	/**
	 * Steps 0→90→180→270→0 and rebuilds both layout matrices so the next draw shows the turn.
	 */
	public void rotate() {
		mAngle += 90;
		mAngle %= 360;
		configureBounds();
		invalidate();
	}

	/**
	 * Decodes both assets at once; returns false only when a main name was given but its bitmap
	 * failed to decode, so a null mainName returns true with nothing to draw.
	 */
	public boolean setImageResource(Context ctx, String mainName, String anotherName) {
		this.param = new ImageParam();
		param.type = 0;
		param.ctx = ctx;
		param.mainName = mainName;
		param.anotherName = anotherName;
		
		setImage();
		
		return ((mainName != null && mDrawable == null)) ? false : true;
	}
	
	public void setFilterChangeListener(FilterChangeListener l) {
		mListener = l;
	}
	
	public interface FilterChangeListener {
		void onAnimStop(int phase);
	}
	
	/**
	 * Needs param set by setImageResource; returns null for a null name or for any Throwable
	 * during open or decode, and closes the stream either way.
	 */
	private Bitmap getImage(String asset) {
        InputStream is = null;
        Bitmap bm = null;
        Utils.getMaxSize();
        int sampleSize = 1;
        if (asset != null) {
            try {
                is = param.ctx.getAssets().open(asset);
                BufferedInputStream bis = new BufferedInputStream(is);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize;
                param.sampleSize = sampleSize;
                bm = BitmapFactory.decodeStream(bis, null, null);
            } catch (Throwable e) {
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bm;
	}
	
	private void setImage() {
		
		// Both are decoded before updateDrawable recycles the previous pair, so old and new
		// bitmaps briefly coexist in memory.
		Bitmap bm = getImage(param.mainName);
		Bitmap am = getImage(param.anotherName);

		updateDrawable(bm, am);
		requestLayout();
	    invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Layout matrices depend on the view size, so they are rebuilt whenever it changes.
		configureBounds();
	}
	
	/**
	 * A null argument leaves that slot empty while its cached width and height keep their old
	 * values; onDraw then draws nothing if the main slot is empty.
	 */
	private void updateDrawable(Bitmap drawable, Bitmap anotherDrawable) {
		mScrollDir = SCROLL_DIR.SCROLL_UNKNOWN;
		if (mDrawable != null) {
			mDrawable.recycle();
			mDrawable = null;
		}
		if (mAnotherDrawable != null) {
			mAnotherDrawable.recycle();
			mAnotherDrawable = null;
		}
		if (drawable != null) {
			mDrawableWidth = drawable.getWidth();
			mDrawableHeight = drawable.getHeight();
			mDrawable = drawable;
		}
		
		if (anotherDrawable != null) {
			mAnotherDrawableWidth = anotherDrawable.getWidth();
			mAnotherDrawableHeight = anotherDrawable.getHeight();
			mAnotherDrawable = anotherDrawable;
		}
		configureBounds();
	}
	
	private void configureBound(boolean main, boolean isUP) {
		int dwidth = main ? mDrawableWidth : mAnotherDrawableWidth;
		int dheight = main ? mDrawableHeight : mAnotherDrawableHeight;
		
		int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int vheight = getHeight() - getPaddingTop() - getPaddingBottom();
		Matrix aMatrix = new Matrix();
		
		// Full-width layout, bottom-aligned: a 960x640 bitmap in a 480x800 area gets scale 0.5 and
		// dy = 800 - 320 = 480.
		if (isUP) {
			aMatrix.setValues(new float [] {1,0,0,0,1,0,0,0,1});
			
			float scale, dx = 0, dy;
			scale = (float) vwidth / (float) dwidth;
			dy = (int) (vheight - dheight * scale);
			
			aMatrix.postScale(scale, scale);
			aMatrix.postTranslate(dx, dy);
		} else {
			aMatrix.setValues(new float [] {1,0,0,0,1,0,0,0,1});
			
			float scale, dx = 0, dy = 0;
			// Centred layout: a bitmap wider than a quarter of the view is scaled to exactly a
			// quarter, a narrower one kept at natural size; e.g. 240 wide in 480 gives scale 0.5,
			// width 120, dx = (360 * 0.5 + 0.5) truncated = 180.
			if ((float) vwidth / dwidth < 4) {
				scale = vwidth / (4f * dwidth);
			} else {
				scale = 1f;
			}
			
			dx = (int) ((vwidth - dwidth * scale) * 0.5f + 0.5f);
			dy = (int) ((vheight - dheight * scale) * 0.5f + 0.5f);
			
			aMatrix.postScale(scale, scale);
			aMatrix.postTranslate(dx, dy);
		}
		// rotate() turns both bitmaps about the view centre.
		aMatrix.postRotate(mAngle, vwidth / 2f, vheight / 2f);
		
		if (main) {
			mDrawMatrix.set(aMatrix);
		} else {
			mAnotherMatrix.set(aMatrix);
		}
	}
	
	private void configureBounds() {
		
		// Even count gives the main slot the full-width layout and the other slot the centred one,
		// odd swaps them; since onScrollEnd moves the other bitmap and its matrix into the main
		// slot before the count is bumped, a bitmap keeps its layout across that swap.
		if ((this.iSwitchCount % 2) == 0) {
			configureBound(true, true);
			configureBound(false, false);
		} else {
			configureBound(true, false);
			configureBound(false, true);
		}
	}
	
	public void setAlpha(int alpha) {
		alpha &= 0xFF; // keep it legal
		invalidate();
	}
	
	/**
	 * get the max x in the middle line
	 */
	private float getMaxValue(int width, int height, int defw, int shadeh) {
		// z = |shadeh| / (height/2) runs 0..1, so the result moves linearly from defw at the
		// centre line to width at the edges; width 480, defw 960, height 800: shadeh 0 gives 960,
		// 200 gives 720, 400 gives 480.
		shadeh = Math.abs(shadeh);
		float z = shadeh/(height / 2.0f);
		return (defw + z * (width - defw));
	}
	
	/**
	 * maxz runs from 0.5 at the centre line to 1 at the edges when defw is twice the width,
	 * matrixy scales y over the same range, and matrixz adds a perspective term on y whose sign
	 * follows shadeh. With height 800, shadeh 0 gives matrixy 0, collapsing all points onto the
	 * centre line, while shadeh ±400 gives matrixy 1 and matrixz 0, an identity after the
	 * translations.
	 */
	private void getMatrix(int width, int height, int defw, int shadeh, int move, Matrix matrix) {
		float deltaY = Math.abs(shadeh);
		float target = getMaxValue(width, height, defw, shadeh);
		float maxz = width / target;
		float matrixz = (maxz - 1f) / (height / 2);
		if (shadeh < 0) {
			matrixz = - matrixz;
		}
		
		float matrixy = deltaY/(height / 2) * maxz;
		matrix.setValues(new float [] {1,0,0,0,matrixy,0,0,matrixz,1});
		// preTranslate makes the view centre the origin before the scale and perspective act;
		// postTranslate puts the result at x = move on the centre line.
		matrix.preTranslate(-width / 2, -height / 2);
		matrix.postTranslate(move, height /2);
		
		return;
	}
				
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int dwidth = mDrawableWidth;
        int dheight = mDrawableHeight;
        

        // Nothing is drawn until the view has a width and a decoded main bitmap of nonzero size.
        if (getWidth() == 0 || mDrawable == null || dwidth == 0 || dheight == 0) {
            return;
        }

        
        int saveCount = canvas.getSaveCount();
        canvas.save();
        // Bitmap matrices work in padded coordinates, so the canvas is shifted by the padding once
        // for all halves.
        canvas.translate(getPaddingLeft(), getPaddingTop());

        synchronized (this) {
            // UP: while scrollY is at least height/2 the main lower half folds toward the centre
            // over the other bitmap's lower half; below that the other bitmap's upper half unfolds
            // over the main upper half. The folding half is drawn last so it covers the flat ones.
            if (mScrollDir == SCROLL_DIR.SCROLL_UP) {
            	if (scrollY >= (getHeight() / 2)) {
            		doDraw(canvas, mDrawable, true, false, mDrawMatrix);
	            	if (mAnotherDrawable != null) {
	                    doDraw(canvas, mAnotherDrawable, false, false, mAnotherMatrix);
	            	}
	                doDraw(canvas, mDrawable, false, true, mDrawMatrix);
            	} else {
            		// A negative scrollY is raised to 0 so the fold math sees at most a
            		// half-height offset.
            		if (scrollY < 0) {
            			scrollY = 0;
            		}
            		doDraw(canvas, mDrawable, true, false, mDrawMatrix);
            		if (mAnotherDrawable != null) {
            			doDraw(canvas, mAnotherDrawable, true, true, mAnotherMatrix);
            		}
            		if (mAnotherDrawable != null) {
            			doDraw(canvas, mAnotherDrawable, false, false, mAnotherMatrix);
            		}
            	}
            } else if (mScrollDir == SCROLL_DIR.SCROLL_DOWN) {
            	if (scrollY >= (getHeight() / 2)) {
            		if (mAnotherDrawable != null) {
            			doDraw(canvas, mAnotherDrawable, true, false, mAnotherMatrix);
            		}
            		doDraw(canvas, mDrawable, false, false, mDrawMatrix);
            		if (mAnotherDrawable != null) {
            			doDraw(canvas, mAnotherDrawable, false, true, mAnotherMatrix);
            		}
            	} else {
            		if (scrollY < 0) {
            			scrollY = 0;
            		}
            		
            		if (mAnotherDrawable != null) {
            			doDraw(canvas, mAnotherDrawable, true, false, mAnotherMatrix);
            		}
            		doDraw(canvas, mDrawable, true, true, mDrawMatrix);
            		doDraw(canvas, mDrawable, false, false, mDrawMatrix);
            	}
            } else {
                // No flip: both flat halves of the main bitmap together show it whole.
                doDraw(canvas, mDrawable, false, false, mDrawMatrix);
                doDraw(canvas, mDrawable, true, false, mDrawMatrix);
            }
        }
        canvas.restoreToCount(saveCount);
    }
    
    /**
     * Draws three sides in light grey: nup leaves the bottom open, otherwise the top; right - 1
     * and bottom - 1 keep the lines inside the bounds.
     */
    private void paintBorder(Canvas canvas, boolean nup, int left, int top, int right, int bottom) {
    	mBorderPaint.setColor(0xffeeeeee);
    	if (nup) {
    		canvas.drawLine(left, top, right - 1, top, mBorderPaint);
    		canvas.drawLine(right - 1, top, right - 1, bottom - 1, mBorderPaint);
    		canvas.drawLine(left, top, left, bottom - 1, mBorderPaint);
    	} else {
        	canvas.drawLine(left, top, left, bottom - 1, mBorderPaint);
        	canvas.drawLine(left, bottom - 1, right - 1, bottom - 1, mBorderPaint);
        	canvas.drawLine(right - 1, bottom - 1, right - 1, top, mBorderPaint);
    	}
    }

  /**
   * Draws one half of the view inside its own save/restore so each clip is undone before the next
   * call; up picks the top or bottom half, and part draws the translucent folding version over a
   * filled rect instead of the flat one.
   */
  private void doDraw(Canvas canvas, Bitmap drawable, boolean up, boolean part, Matrix matrix) {
		
		int saveCount = canvas.getSaveCount();
		canvas.save();
		boolean spin;
		// Bitmaps shorter than 256 pixels spin about the view centre, and the angle advances on
		// each such call, several times per frame.
		if (drawable.getHeight() < 256) {
			spin = true;
		} else {
			spin = false;
		}
		
		mTmpMatrix.set(matrix);
		if (spin) {
			mTmpMatrix.postTranslate(-getWidth()/2, -getHeight()/2);
			mTmpMatrix.postRotate(mRotateAngle);
			mRotateAngle += 4;
			mTmpMatrix.postTranslate(getWidth()/2, getHeight()/2);
		}
		
		if (!part) {
			if (up) {
				canvas.clipRect(0, 0, getWidth() , getHeight() / 2);
				mTransMatrix.set(mTmpMatrix);
				mTransMatrix.postConcat(mFilterMatrix);
				canvas.drawBitmap(drawable, mTransMatrix, null);
			} else {
				canvas.clipRect(0, getHeight() / 2, getWidth(), getHeight());
				mTransMatrix.set(mTmpMatrix);
				mTransMatrix.postConcat(mFilterMatrix);
				canvas.drawBitmap(drawable, mTransMatrix, null);
			}
		} else {
			// Alpha runs from 127 at the centre line to 255 at the edges; height 800, scrollY 600
			// gives delta 200 and alpha 200 * 128 / 400 + 127 = 191.
			int delta = Math.abs(scrollY - getHeight()/2);
			
			int alpha = delta * 128 / (getHeight() / 2) + 127;
			if (alpha > 255) {
				alpha = 255;
			}
			mPaint.setAlpha(alpha);
			if (up) {
				canvas.clipRect(0, 0, getWidth(), getHeight() / 2);
				canvas.drawRect(0, 0, getWidth(), getHeight()/2, mRectPaint);
				// mTransMatrix becomes fold * filter * layout, so each bitmap point is placed by
				// the layout first and then folded; shadeh is scrollY's offset from the centre
				// line.
				getMatrix(getWidth(), getHeight(), getWidth() * 2, scrollY - getHeight() / 2, getWidth() / 2, mTransMatrix);
				mTransMatrix.preConcat(mFilterMatrix);
				mTransMatrix.preConcat(mTmpMatrix);
				canvas.drawBitmap(drawable, mTransMatrix, mPaint);
			} else {
				canvas.clipRect(0, getHeight() / 2, getWidth(), getHeight());
				canvas.drawRect(0, getHeight() / 2, getWidth(), getHeight(), mRectPaint);
				getMatrix(getWidth(), getHeight(), getWidth() * 2, scrollY - getHeight() / 2, getWidth() / 2, mTransMatrix);
				mTransMatrix.preConcat(mFilterMatrix);
				mTransMatrix.preConcat(mTmpMatrix);
				canvas.drawBitmap(drawable, mTransMatrix, mPaint);
			}
		}
		
		canvas.restoreToCount(saveCount);
	}
    /**
     * The swap happens only when the fold passed the centre line in the flip's direction: below
     * height/2 for UP, above it for DOWN. The old main bitmap is recycled and the other slot
     * emptied so onScrollOn decodes a fresh one next flip.
     */
    private synchronized void onScrollEnd() {
        if (mScrollDir != SCROLL_DIR.SCROLL_UNKNOWN) {
        	boolean change = false;
        	if (mScrollDir == SCROLL_DIR.SCROLL_UP) {
        		if (scrollY < getHeight() / 2) {
        			change = true;
        		}
        	} else if (mScrollDir == SCROLL_DIR.SCROLL_DOWN){
        		if (scrollY > getHeight() / 2) {
        			change = true;
        		}
        	}
        	
        	if (change) {
                mDrawable.recycle();
        		mDrawable = mAnotherDrawable;
                mDrawableWidth = mAnotherDrawableWidth;
                mDrawableHeight = mAnotherDrawableHeight;
                mAnotherDrawable = null;
                mDrawMatrix.set(mAnotherMatrix);
        	}
        	
        	mScrollDir = SCROLL_DIR.SCROLL_UNKNOWN;
        	if (mDrawable != null) {
        		scrollY = -1;
        		invalidate();
			}
        }
    }
    
    private void dump() {
    }
   
    /**
     * The swap must run before iSwitchCount is bumped so the next layout and asset choice see the
     * new parity; the listener then gets the phase that was started.
     */
    @Override
    protected void onAnimationEnd() {
    	super.onAnimationEnd();
    	onScrollEnd();
    	iSwitchCount++;
    	
    	if (mListener != null) {
    		mListener.onAnimStop(mPhase);
    	}
    }

	/**
	 * Drives a one-second flip without moving the view: each frame feeds a position to onScrollOn
	 * and returns an identity transformation.
	 */
	class ScopeAnimation extends Animation {
		private int mFlag;
		private Matrix matrix = new Matrix();
		ScopeAnimation(int flag) {
			mFlag = flag;
			setDuration(1000);
	    	setStartOffset(0);
	    	setRepeatCount(0);
	    	matrix.setValues(new float []{1,0,0,0,1,0,0,0,1});
		}
		ScopeAnimation() {
			this(0);
		}
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Flag 0 runs scrollY from height down to 0, an UP flip, capped at height - 1.
			if (mFlag == 0) {
				int h = getHeight() - (int) (getHeight() * interpolatedTime);
				if (h >= (getHeight() - 1) ){
					h = getHeight() -1;
				}
				onScrollOn(getHeight(), h, false);
			} else {
				// Flag 1 runs scrollY from 0 up to height; the floor of 1 makes the first position
				// exceed first = 0, so onScrollOn picks DOWN rather than UP.
				int h = (int) (getHeight() * interpolatedTime);
				if (h <= 1) {
					h = 1;
				}
				onScrollOn(0,h, false);
			}
			t.getMatrix().set(matrix);
		}
	}
	
	
	/**
	 * The direction is fixed by the first call of a flip, and later calls only move scrollY. With
	 * userAction false the caller is the animation, which redraws every frame.
	 */
	private synchronized void onScrollOn(int first, int current, boolean userAction) {
		// A user scroll cancels a running flip animation before taking over.
		if (userAction && getAnimation() != null) {
			clearAnimation();
		}
		if (mDrawable != null) {
			scrollY = current;
			if (mScrollDir == SCROLL_DIR.SCROLL_UNKNOWN) {
				if (current > first) {
					mScrollDir = SCROLL_DIR.SCROLL_DOWN;
					// The other bitmap is decoded only when missing: anotherName on an even count,
					// mainName on an odd one; configureBounds then lays out both slots.
					if (mAnotherDrawable == null) {
						mAnotherDrawable = getImage(((iSwitchCount % 2) == 0 ? param.anotherName : param.mainName));
						if (mAnotherDrawable != null) {
							mAnotherDrawableWidth = mAnotherDrawable.getWidth();
							mAnotherDrawableHeight = mAnotherDrawable.getHeight();
						}
				        configureBounds();
					}
				} else {
					mScrollDir = SCROLL_DIR.SCROLL_UP;
					if (mAnotherDrawable == null) {
						mAnotherDrawable = getImage(((iSwitchCount % 2) == 0 ? param.anotherName : param.mainName));
						if (mAnotherDrawable != null) {
							mAnotherDrawableWidth = mAnotherDrawable.getWidth();
							mAnotherDrawableHeight = mAnotherDrawable.getHeight();
						}
				        configureBounds();
					}
				}
			}
			if (userAction) {
				invalidate();
			}
		} 
	}
	
	/**
	 * Reads only the bounds, via inJustDecodeBounds, and treats -1 as no limit, returning 1 when
	 * both are -1. The pixel limit gives ceil(sqrt(w*h/max)), the side limit min(w/min, h/min),
	 * which wins when given; the result is rounded up to a power of two up to 8, else to a
	 * multiple of 8. 4000x3000 with max 1000000: sqrt 12 rounds to 4; an initial 10 becomes 16.
	 */
	private int computeSampleSize(InputStream is, int minSideLength, int maxNumOfPixels) {
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(is, null, options);
	    
	    double w = options.outWidth;
	    double h = options.outHeight;
	    int lowerBound = (maxNumOfPixels == -1) ? 1 :
	        (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
	    int upperBound = (minSideLength == -1) ? 128 :
	        (int) Math.min(Math.floor(w / minSideLength),
	        Math.floor(h / minSideLength));
	    if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
	        return 1;
	    } else {
	    	int initialSize = (minSideLength == -1) ? lowerBound : upperBound;
	    	int s;
	    	if (initialSize <= 8) {
	    		s = 1;
		        while (s < initialSize) {
		            s <<= 1;
		        }
	    	} else {
	    		s = (initialSize + 7) / 8 * 8;
	    	}    	
	    	return s;
	    }
	}
	
	/**
	 * Phase 1 starts a DOWN flip; mPhase is set first so onAnimationEnd reports it.
	 */
	protected void resetAnim() {
		mPhase = 1;
		startAnimation(new ScopeAnimation(mPhase));
	}
	
	/**
	 * Phase 0 starts an UP flip.
	 */
	protected void startAnim() {
		mPhase = 0;
		startAnimation(new ScopeAnimation(mPhase));
	}
	
	public synchronized void doDestroy() {
	}
	
	
	/**
	 * Context and asset names kept from setImageResource for later reloads in onScrollOn.
	 */
	class ImageParam {
		public int type;
		public Context ctx;
		public String mainName;
		public int sampleSize;
		public String anotherName;
	}
}
