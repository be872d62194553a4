/*
 * A View that decodes an image from a file path or content URI at a reduced sample size, runs it
 * through a Filters object into an ARGB_8888 bitmap, and draws it fitted to the view at one of
 * four right-angle rotations. A vertical drag goes through onTouch, the GestureDetector and
 * onScrollOn, which picks a direction on the first movement and renders the previous or next
 * filter into mAnotherDrawable. onDraw then splits the view at its vertical middle and folds one
 * half around that line with a perspective matrix that follows scrollY. On touch-up or fling,
 * onScrollEnd commits the preview if the fold crossed the middle, and otherwise discards it.
 * ScopeAnimation drives the same scroll path without a touch, and the bitmap swaps and draws are
 * serialised on the view's monitor.
 */
package com.selnevel.nicecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.selnevel.camera.Filters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The view registers itself as its own touch listener, so every touch reaches onTouch before any
 * click handling.
 */
public class ScopeView extends View implements View.OnTouchListener {

  public ScopeView(Context context) {
    super(context);
    ctx = context;
    initImageView();
  }

  public ScopeView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    ctx = context;
    initImageView();
  }

  public ScopeView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
    ctx = context;
  }

  /**
   * mFilterMatrix is already built by its field initializer when this runs, so resetting it to
   * identity here is valid.
   */
  private void initImageView() {
    mTransMatrix = new Matrix();
    mDrawMatrix = new Matrix();
    mPaint = new Paint();
    mGestureDetector = new GestureDetector(new MyGesture());
    mGestureDetector.setIsLongpressEnabled(true);
    mBorderPaint = new Paint();
    mBorderPaint.setStyle(Paint.Style.STROKE);
    mFilterMatrix.setValues(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 });
    setClickable(true);
    setLongClickable(true);
    setOnTouchListener(this);
  }

  /**
   * mAngle cycles 0, 90, 180, 270 and then back to 0 (270 + 90 = 360, and 360 % 360 = 0); only the
   * draw matrix changes, and the bitmap is never rotated.
   */
  public void rotate() {
    mAngle += 90;
    mAngle %= 360;
    configureBounds();
    invalidate();
  }

  /**
   * getImage reads type 0 as a file path and type 1 as a content URI; sampleSize stays 0 until the
   * first decode and then holds the chosen inSampleSize.
   */
  class ImageParam {
    public int type;
    public Uri url;
    public String path;
    public Context ctx;
    public int filterPos;
    public boolean hasSupport;
    public int supportValue;
    public int sampleSize;
  }

  private ImageParam param;

  /**
   * Each call replaces param, which resets sampleSize to 0. It returns false only when a non-null
   * path was given and no bitmap could be decoded, because updateDrawable leaves mDrawable null in
   * that case.
   */
  public boolean setImagePath(String fileName, boolean hasSupport, int supportValue, int filterPos) {
    param = new ImageParam();
    param.type = 0;
    param.path = fileName;
    param.filterPos = filterPos;
    param.hasSupport = hasSupport;
    param.supportValue = supportValue;
    setImage();
    if (fileName == null || mDrawable != null)
      return true;
    return false;
  }

  public interface FilterChangeListener {
    void onFilterChanged(boolean hasSupport, int filterpos);
  }

  private FilterChangeListener mListener;

  public void setFilterChangeListener(FilterChangeListener l) {
    mListener = l;
  }

  /**
   * This is the content-URI twin of setImagePath, with the same return rule; ctx is kept so
   * getImage can reopen the stream through its ContentResolver.
   */
  public boolean setImageUrl(Context ctx, Uri url, boolean hasSupport, int supportValue, int filterPos) {
    param = new ImageParam();
    param.type = 1;
    param.url = url;
    param.ctx = ctx;
    param.filterPos = filterPos;
    param.hasSupport = hasSupport;
    param.supportValue = supportValue;
    setImage();
    if (url == null || mDrawable != null)
      return true;
    return false;
  }

  /**
   * The stream is opened twice, first for a bounds-only read to choose the sample size and then
   * for the real decode, because the first read consumes it. A null source or any exception yields
   * null.
   */
  private Bitmap getImage() {
    Bitmap bitmap = null;
    InputStream is = null;
    // This value is passed as maxNumOfPixels, so the decoded image's pixel count is kept near or
    // below it.
    int maxSizeOfImage = Utils.getMaxSize();
    try {
      if (param.type == 1) {
        if (param.url == null)
          return bitmap;
        is = param.ctx.getContentResolver().openInputStream(param.url);
        // For content URIs the first load of an image sets mAngle to the stored orientation;
        // reloads in onChange and when a scroll starts keep the rotate() turns.
        if (param.sampleSize == 0)
          mAngle = ImageViewEditor.getRealPathOrientation(param.ctx.getContentResolver(), param.url);
      } else {
        if (param.path == null)
          return bitmap;
        is = new FileInputStream(param.path);
      }
      InputStream is2 = new BufferedInputStream(is);
      /* Read twice to get optimum size */
      int bestSampleSize;
      // Content URIs are measured from the raw stream, and file paths through the buffered
      // wrapper.
      if (param.type == 1)
        bestSampleSize = computeSampleSize(is, -1, maxSizeOfImage);
      else
        bestSampleSize = computeSampleSize(is2, -1, maxSizeOfImage);
      is.close();
      if (param.type == 1)
        is = param.ctx.getContentResolver().openInputStream(param.url);
      else
        is = new FileInputStream(param.path);
      /* Read again with best sample size */
      is2 = new BufferedInputStream(is);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = bestSampleSize;
      // Recording the sample size here is what later reloads check to keep the rotation set by
      // rotate().
      param.sampleSize = bestSampleSize;
      if (param.type == 1)
        bitmap = BitmapFactory.decodeStream(is, null, options);
      else
        bitmap = BitmapFactory.decodeStream(is2, null, options);
    } catch (Exception ex) {
    }
    if (is != null) {
      try {
        is.close();
      } catch (IOException e) {
        // Ignore
      }
    }
    return bitmap;
  }

  /**
   * Decodes and filters the image, then asks for a new layout and a redraw.
   */
  public void setImage() {
    Bitmap bitmap = getImage();
    updateDrawable(bitmap);
    requestLayout();
    invalidate();
  }

  /**
   * The fit and centring in configureBounds depend on the view size, so they are recomputed on
   * every size change.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    configureBounds();
  }

  /**
   * mDrawable holds the filtered image currently shown; mAnotherDrawable holds the neighbouring
   * filter's preview during a scroll; both are sized mDrawableWidth by mDrawableHeight.
   */
  private Bitmap mDrawable;
  private Bitmap mAnotherDrawable;
  private int mDrawableWidth;
  private int mDrawableHeight;
  private Matrix mDrawMatrix;
  private Filters mFilters;
  private Paint mPaint;
  private Paint mBorderPaint;
  private Matrix mTransMatrix;

  /**
   * Only onScroll and onFling do work: onScroll passes the gesture's starting y and current y, and
   * a fling ends the scroll.
   */
  class MyGesture extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDown(MotionEvent e) {
      return super.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      onScrollEnd();
      return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      onScrollOn((int) e1.getY(), (int) e2.getY(), true);
      return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return super.onSingleTapUp(e);
    }

  }

  /**
   * Any scroll in progress is reset, and both old bitmaps are recycled; the check against tmp
   * keeps a bitmap shared by both fields from being recycled twice.
   */
  private void updateDrawable(Bitmap d) {
    mScrollDir = SCROLL_DIR.SCROLL_UNKNOWN;
    if (mDrawable != null) {
      Bitmap tmp = mDrawable;
      mDrawable.recycle();
      mDrawable = null;
      if (mAnotherDrawable != tmp) {
        if (mAnotherDrawable != null) {
          mAnotherDrawable.recycle();
          mAnotherDrawable = null;
        }
      }
    }
    if (d != null) {
      mDrawableWidth = d.getWidth();
      mDrawableHeight = d.getHeight();
    }

    // A null bitmap releases the Filters object, so the next image builds a new one from
    // param.filterPos and param.supportValue.
    if (d == null) {
      if (mFilters != null)
        mFilters.release();
      mFilters = null;
    } else {
      if (mFilters == null) {
        mFilters = new Filters(mDrawableWidth, mDrawableHeight, true);
        mFilters.setContext(ctx);
        mFilters.nextFilter(param.filterPos);
        if (param.hasSupport) {
          mFilters.setSupportValue(param.supportValue);
        }
      }

      // The filter writes into a new bitmap, leaving the decoded source d as its input.
      mDrawable = Bitmap.createBitmap(mDrawableWidth, mDrawableHeight, Bitmap.Config.ARGB_8888);

      mFilters.filter(d, mDrawable);
      configureBounds();
    }
  }

  private int mAngle = 0;

  /**
   * Builds mDrawMatrix as rotation, then scale, then centring. If the rotated image's aspect ratio
   * is within 0.15 of the view's, the two axes are stretched separately to fill the view;
   * otherwise one uniform fit scale is used.
   */
  private void configureBounds() {
    if (mDrawable == null)
      return;
    int dwidth = mDrawableWidth;
    int dheight = mDrawableHeight;
    int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
    int vheight = getHeight() - getPaddingTop() - getPaddingBottom();

    mDrawMatrix.setValues(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 });
    float scalex = 0;
    float scaley = 0;
    float dx = 0;
    float dy = 0;

    int viewvalue = 15;
    float imageAspect = 0.0f;
    float aspectRatio = (float) vwidth / vheight;

    if (mAngle == 0 || mAngle == 180) {
      imageAspect = (float) dwidth / dheight;
      scalex = (float) vwidth / dwidth;
      scaley = (float) vheight / dheight;
      float fitScale = Math.min(scalex, scaley);
      // For example, a 1080x1920 view (0.5625) and a 3000x4000 image (0.75) differ by 0.1875, so
      // both scales become min(0.36, 0.48) = 0.36; dy is then (1920 - 1440) * 0.5 + 0.5, truncated
      // to 240.
      if (Math.abs(imageAspect - aspectRatio) > (float) viewvalue / 100)
        scalex = scaley = fitScale;
    } else {
      imageAspect = (float) dheight / dwidth;
      scalex = (float) vwidth / dheight;
      scaley = (float) vheight / dwidth;
      float fitScale = Math.min(scalex, scaley);
      // With a quarter turn, width and height swap roles: dheight is fitted to the view width and
      // dwidth to its height.
      if (Math.abs(imageAspect - aspectRatio) > (float) viewvalue / 100)
        scalex = scaley = fitScale;
    }

    if (mAngle == 0 || mAngle == 180) {
      dx = (int) ((vwidth - dwidth * scalex) * 0.5f + 0.5f);
      dy = (int) ((vheight - dheight * scaley) * 0.5f + 0.5f);
    } else if (mAngle == 90 || mAngle == 270) {
      dx = (int) ((vwidth - dheight * scalex) * 0.5f + 0.5f);
      dy = (int) ((vheight - dwidth * scaley) * 0.5f + 0.5f);
    }
    Matrix tmp = new Matrix();
    if (mAngle == 0) {
      mDrawMatrix.setValues(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 });
    } else if (mAngle == 90) {
      // The values are row-major: (x, y) maps to (-y, x), and shifting by dheight gives (dheight -
      // y, x), which keeps the turned image in positive coordinates.
      mDrawMatrix.setValues(new float[] { 0, -1, 0, 1, 0, 0, 0, 0, 1 });
      tmp.setValues(new float[] { 1, 0, dheight, 0, 1, 0, 0, 0, 1 });
      mDrawMatrix.postConcat(tmp);
    } else if (mAngle == 180) {
      mDrawMatrix.setValues(new float[] { -1, 0, 0, 0, -1, 0, 0, 0, 1 });
      tmp.setValues(new float[] { 1, 0, dwidth, 0, 1, dheight, 0, 0, 1 });
      mDrawMatrix.postConcat(tmp);
    } else if (mAngle == 270) {
      // (x, y) maps to (y, -x), and the shift by dwidth gives (y, dwidth - x).
      mDrawMatrix.setValues(new float[] { 0, 1, 0, -1, 0, 0, 0, 0, 1 });
      tmp.setValues(new float[] { 1, 0, 0, 0, 1, dwidth, 0, 0, 1 });
      mDrawMatrix.postConcat(tmp);
    }
    // Scale and centring are applied after the rotation has brought the image back to the origin,
    // so dx and dy use the rotated size.
    mDrawMatrix.postScale(scalex, scaley);
    mDrawMatrix.postTranslate(dx, dy);
  }

  public void setAlpha(int alpha) {
    alpha &= 0xFF;
    invalidate();
  }

  /**
   * Only filters that report support re-render: the source is decoded again and filtered into a
   * fresh bitmap at the stored size, inside the same lock onDraw uses.
   */
  public void onChange(int value) {
    if (mFilters != null) {
      mFilters.setSupportValue(value);
      if (mFilters.hasSupport()) {
        synchronized (this) {
          Bitmap bitmap = getImage();
          if (bitmap != null) {
            if (mDrawable != null)
              mDrawable.recycle();
            mDrawable = Bitmap.createBitmap(mDrawableWidth, mDrawableHeight, Bitmap.Config.ARGB_8888);
            mFilters.filter(bitmap, mDrawable);
            bitmap.recycle();
          }
        }
        if (mDrawable != null)
          invalidate();
      }
    }
  }

  /**
   * Interpolates linearly from maxw when shadeh is 0 to w when |shadeh| is h/2: with w = 1080, h =
   * 1920 and maxw = 2160, a shadeh of 480 gives 2160 - 540 = 1620.
   */
  private float getMaxValue(int w, int h, int maxw, int shadeh) {
    return maxw + ((float) Math.abs(shadeh) / ((float) h / 2)) * (w - maxw);
  }

  /**
   * Builds a perspective matrix for the folded half: matrixy scales the height and matrixz tilts
   * depth along y. With shadeh = 0, matrixy is 0 and the half collapses onto the middle line; with
   * |shadeh| = h/2, maxz is 1, matrixz is 0 and the half lies flat.
   */
  private void getMatrix(int w, int h, int maxw, int shadeh, int tx, Matrix matrix) {
    float realshade = Math.abs(shadeh);

    float realmaxw = getMaxValue(w, h, maxw, shadeh);

    float maxz = ((float) w / realmaxw);

    // h / 2 is integer division here and on the matrixy line, which matters only for odd heights.
    float matrixz = ((maxz - 1) / (h / 2));

    if (shadeh < 0) {
      matrixz = -matrixz;
    }

    float matrixy = (realshade / (h / 2)) * maxz;

    matrix.setValues(new float[] { 1, 0, 0, 0, matrixy, 0, 0, matrixz, 1 });

    // Centres the bitmap on the origin before the perspective, then moves it to x = tx and the
    // vertical middle.
    matrix.preTranslate(-w / 2, -h / 2);
    matrix.postTranslate(tx, h / 2);
  }

  /**
   * The draw runs under the same monitor as onScrollOn, onScrollEnd and onChange, so neither
   * bitmap is swapped or recycled partway through a frame.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (getWidth() == 0)
      return;
    if (mDrawable == null)
      return;
    if (mDrawableWidth == 0 || mDrawableHeight == 0)
      return;
    int saveCount = canvas.getSaveCount();

    canvas.save();

    canvas.translate(getPaddingLeft(), getPaddingTop());
    synchronized (this) {
      // On an upward drag the top half stays on the current image. While the fold is still in the
      // lower half, the preview shows flat underneath and the current lower half folds over it;
      // once the fold passes the middle, the preview folds in the top half and fills the bottom.
      if (mScrollDir == SCROLL_DIR.SCROLL_UP) {

        if (scrollY >= getHeight() / 2) {
          doDraw(canvas, mDrawable, true, false);
          if (mAnotherDrawable != null)
            doDraw(canvas, mAnotherDrawable, false, false);
          doDraw(canvas, mDrawable, false, true);
        } else {
          // A drag above the view gives a negative y, which is clamped so the alpha and fold maths
          // start at 0.
          if (scrollY < 0)
            scrollY = 0;
          doDraw(canvas, mDrawable, true, false);
          if (mAnotherDrawable != null)
            doDraw(canvas, mAnotherDrawable, true, true);
          if (mAnotherDrawable != null)
            doDraw(canvas, mAnotherDrawable, false, false);
        }
      } else if (mScrollDir == SCROLL_DIR.SCROLL_DOWN) {
        if (scrollY >= getHeight() / 2) {
          if (mAnotherDrawable != null)
            doDraw(canvas, mAnotherDrawable, true, false);
          doDraw(canvas, mDrawable, false, false);
          if (mAnotherDrawable != null)
            doDraw(canvas, mAnotherDrawable, false, true);
        } else {
          if (scrollY < 0)
            scrollY = 0;
          if (mAnotherDrawable != null)
            doDraw(canvas, mAnotherDrawable, true, false);
          doDraw(canvas, mDrawable, true, true);
          doDraw(canvas, mDrawable, false, false);
        }
      } else {
        // With no scroll in progress, both halves show the current image flat.
        doDraw(canvas, mDrawable, false, false);
        doDraw(canvas, mDrawable, true, false);
      }

    }
    canvas.restoreToCount(saveCount);

  }

  /**
   * Draws three edges of a rectangle, open at the bottom when imgup is true and open at the top
   * otherwise; the right and bottom lines are drawn one pixel in so they stay inside the bounds.
   */
  private void paintBorder(Canvas canvas, boolean imgup, int left, int top, int right, int bottom) {
    mBorderPaint.setColor(0xffeeeeee);
    if (imgup) {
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
   * This starts as identity; onScrollOn copies the preview filter's matrix into it, and every
   * later draw applies it.
   */
  private Matrix mFilterMatrix = new Matrix();

  /**
   * Flat pieces are clipped to one half and drawn with mDrawMatrix followed by mFilterMatrix.
   * Folded pieces apply mDrawMatrix, then mFilterMatrix, then the perspective from getMatrix,
   * hinged on the view's vertical middle.
   */
  private void doDraw(Canvas canvas, Bitmap drawable, boolean imageAbove, boolean imageUnderTrans) {
    int saveCount = canvas.getSaveCount();
    canvas.save();
    if (imageUnderTrans == false) {
      if (imageAbove) {
        canvas.clipRect(0, 0, getWidth(), getHeight() / 2);
        mTransMatrix.set(mDrawMatrix);
        mTransMatrix.postConcat(mFilterMatrix);
        canvas.drawBitmap(drawable, mTransMatrix, null);
      } else {
        canvas.clipRect(0, getHeight() / 2, getWidth(), getHeight());
        mTransMatrix.set(mDrawMatrix);
        mTransMatrix.postConcat(mFilterMatrix);
        canvas.drawBitmap(drawable, mTransMatrix, null);
      }
    } else {
      int diff = Math.abs(scrollY - getHeight() / 2);
      // Opacity rises with the fold's distance from the middle: 127 at the middle and 254 at an
      // edge; with h = 1920 and scrollY = 1440, diff = 480 gives 127 + 63 = 190.
      int increase = (diff * 127) / (getHeight() / 2);
      int alpha = 127 + increase;
      if (alpha > 255)
        alpha = 255;
      mPaint.setAlpha(alpha);

      if (imageAbove) {
        canvas.clipRect(0, 0, getWidth(), getHeight() / 2);
        getMatrix(getWidth(), getHeight(), getWidth() * 2, scrollY - getHeight() / 2, getWidth() / 2, mTransMatrix);
        mTransMatrix.preConcat(mFilterMatrix);
        mTransMatrix.preConcat(mDrawMatrix);
        canvas.drawBitmap(drawable, mTransMatrix, mPaint);
      } else {
        canvas.clipRect(0, getHeight() / 2, getWidth(), getHeight());
        getMatrix(getWidth(), getHeight(), getWidth() * 2, scrollY - getHeight() / 2, getWidth() / 2, mTransMatrix);
        mTransMatrix.preConcat(mFilterMatrix);
        mTransMatrix.preConcat(mDrawMatrix);
        canvas.drawBitmap(drawable, mTransMatrix, mPaint);
      }
    }
    canvas.restoreToCount(saveCount);
  }

  /**
   * Holds the latest drag y in view coordinates; it is -1 when no scroll has happened since the
   * last commit or discard.
   */
  private int scrollY = -1;

  private int mScaleType = 0;

  /**
   * Holds one of the SCROLL_DIR values; UNKNOWN means no preview direction has been chosen yet.
   */
  private int mScrollDir;

  static class SCROLL_DIR {
    public static int SCROLL_UNKNOWN = 0;
    public static int SCROLL_DOWN = 1;
    public static int SCROLL_UP = 2;
  }

  private void onScrollStart(int pos) {
  }

  /**
   * An upward drag released above the middle moves to the next filter, and a downward drag
   * released below it moves back one. With h = 1920, an upward release at 900 commits and one at
   * 1000 discards. The Filters object is advanced here because onScrollOn restored it after
   * rendering the preview.
   */
  private synchronized void onScrollEnd() {
    if (mScrollDir == SCROLL_DIR.SCROLL_UNKNOWN)
      return;
    boolean change = false;
    if (mScrollDir == SCROLL_DIR.SCROLL_UP) {
      if (scrollY < getHeight() / 2) {
        if (mFilters != null)
          mFilters.nextFilter();
        change = true;
        if (mListener != null)
          mListener.onFilterChanged(mFilters.hasSupport(), mFilters.getId());
      }

    } else if (mScrollDir == SCROLL_DIR.SCROLL_DOWN) {
      if (scrollY > getHeight() / 2) {
        if (mFilters != null)
          mFilters.prevFilter();
        change = true;
        if (mListener != null)
          mListener.onFilterChanged(mFilters.hasSupport(), mFilters.getId());
      }
    }
    // On commit, the preview becomes the shown image; otherwise the preview is dropped, and the
    // current image stays.
    if (change) {
      mDrawable.recycle();
      mDrawable = mAnotherDrawable;
      mAnotherDrawable = null;
    } else {
      if (mAnotherDrawable != null)
        mAnotherDrawable.recycle();
      mAnotherDrawable = null;
    }

    mScrollDir = SCROLL_DIR.SCROLL_UNKNOWN;
    if (mDrawable != null) {
      scrollY = -1;
      invalidate();
    }
  }

  /**
   * When the animation ends, its preview is discarded without committing.
   */
  @Override
  protected void onAnimationEnd() {
    super.onAnimationEnd();
    doClear();
  }

  private synchronized void doClear() {
    if (mAnotherDrawable != null)
      mAnotherDrawable.recycle();
    mAnotherDrawable = null;
    mScrollDir = SCROLL_DIR.SCROLL_UNKNOWN;
  }

  /**
   * A user drag cancels a running animation and its preview first. The direction is fixed by the
   * first call of each scroll: pos greater than firstpos means down (previous filter), and
   * anything else means up (next filter).
   */
  private synchronized void onScrollOn(int firstpos, int pos, boolean userAction) {
    if (userAction && getAnimation() != null) {
      clearAnimation();
      doClear();
    }
    if (mDrawable == null)
      return;

    scrollY = pos;
    if (mScrollDir == SCROLL_DIR.SCROLL_UNKNOWN) {
      if (pos > firstpos) {
        mScrollDir = SCROLL_DIR.SCROLL_DOWN;

        if (mAnotherDrawable == null) {
          Bitmap bitmap = getImage();
          if (bitmap != null && mFilters != null) {
            // The filter state is saved and restored around the preview render, so the Filters
            // object stays on the shown filter until onScrollEnd.
            mFilters.save();
            mFilters.prevFilter();
            mAnotherDrawable = Bitmap.createBitmap(mDrawableWidth, mDrawableHeight, Bitmap.Config.ARGB_8888);
            mFilters.filter(bitmap, mAnotherDrawable);
            mFilters.getMatrix(mFilterMatrix);
            mFilters.restore();
            bitmap.recycle();
          }
        }
      } else {
        mScrollDir = SCROLL_DIR.SCROLL_UP;

        if (mAnotherDrawable == null) {
          Bitmap bitmap = getImage();
          if (bitmap != null && mFilters != null) {
            mFilters.save();
            mFilters.nextFilter();
            mAnotherDrawable = Bitmap.createBitmap(mDrawableWidth, mDrawableHeight, Bitmap.Config.ARGB_8888);
            mFilters.filter(bitmap, mAnotherDrawable);
            mFilters.getMatrix(mFilterMatrix);
            mFilters.restore();
            bitmap.recycle();
          }

        }
      }
    }
    // Only user scrolls request a redraw here; animation steps do not.
    if (userAction)
      invalidate();
  }

  private GestureDetector mGestureDetector;
  private Context ctx;

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // ACTION_UP ends the scroll before the detector sees the event. A fling that follows also
    // calls onScrollEnd, which then returns early because the direction is already UNKNOWN.
    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
      onScrollEnd();
    }
    return mGestureDetector.onTouchEvent(event);
  }

  // Estimates inSampleSize for BitmapFactory.Options from the image bounds
  // read from the stream, so that the decoded image stays within
  // maxNumOfPixels.
  private int computeSampleSize(InputStream is, int minSideLength, int maxNumOfPixels) {
    // Here it is always called with minSideLength -1, so initialSize is ceil(sqrt(w*h /
    // maxNumOfPixels)). For a 4000x3000 image and 1,000,000 pixels, sqrt(12) rounds up to 4; for
    // 100,000 pixels, 11 rounds up to a multiple of 8, giving 16.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(is, null, options);
    final int w = options.outWidth;
    final int h = options.outHeight;

    final int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt((double) w * h / maxNumOfPixels));

    final int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor((double) w / minSideLength),
        Math.floor((double) h / minSideLength));

    int roundedSize;

    if (maxNumOfPixels == -1 && minSideLength == -1) {
      roundedSize = 1;
    } else {
      int initialSize;
      if (minSideLength == -1) {
        initialSize = lowerBound;
      } else {
        initialSize = upperBound;
      }

      // Sizes up to 8 round up to a power of two (3 becomes 4); larger sizes round up to a
      // multiple of 8.
      if (initialSize <= 8) {
        roundedSize = 1;
        while (roundedSize < initialSize) {
          roundedSize <<= 1;
        }
      } else {
        roundedSize = (initialSize + 7) / 8 * 8;
      }
    }

    return roundedSize;
  }

  /**
   * Writes the filtered but unrotated bitmap as a JPEG at quality 90. It returns false when there
   * is no image or when anything throws.
   */
  protected boolean save(File anotherFile) {
    if (mDrawable == null)
      return false;
    FileOutputStream os = null;
    boolean result = false;
    try {
      os = new FileOutputStream(anotherFile);
      BufferedOutputStream out = new BufferedOutputStream(os);
      mDrawable.compress(Bitmap.CompressFormat.JPEG, 90, out);
      out.flush();
      out.close();
      os.flush();

      result = true;
    } catch (Throwable ioe) {
      // Ignore
    }

    /* Try to close file */
    if (os != null) {
      try {
        os.close();
      } catch (Exception ex) {
        // Ignore
      }
    }
    return result;
  }

  /**
   * Runs 1500 ms and repeats once, so the hint plays twice. The fold rises from the bottom edge to
   * three quarters of the height and back, as an upward scroll previewing the next filter. It
   * never crosses the middle, and onAnimationEnd discards the preview.
   */
  class ScopeAnimation extends Animation {
    private Matrix matrix = new Matrix();

    ScopeAnimation() {
      setDuration(1500);
      setStartOffset(0);
      setRepeatCount(1);

      matrix.setValues(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 });
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      int pos;

      if (interpolatedTime < 0.5f) {
        pos = getHeight() - (int) (getHeight() / 4 * (interpolatedTime * 2));
        if (pos >= getHeight() - 1)
          pos = getHeight() - 1;
        onScrollOn(getHeight(), pos, false);
      } else {
        pos = getHeight() * 3 / 4 + (int) (getHeight() / 4 * (((interpolatedTime * 2) - 1)));
        if (pos <= getHeight() * 3 / 4 + 1)
          pos = getHeight() * 3 / 4 + 1;
        onScrollOn(getHeight() * 3 / 4, pos, false);
      }
      // The identity transformation leaves the view itself unmoved; the animation only drives
      // onScrollOn.
      t.getMatrix().set(matrix);
    }
  }

  protected void startAnim() {

    startAnimation(new ScopeAnimation());
  }

  /**
   * Releases only the Filters object; the bitmaps are left as they are.
   */
  public synchronized void doDestroy() {
    if (mFilters != null) {
      mFilters.release();
      mFilters = null;
    }
  }
}
