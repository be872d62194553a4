/*
 * Shows live camera frames through a chosen filter on a SurfaceView, and saves the filtered frame
 * as a cropped, rotated JPEG. setPreviewParam posts a SET_SIZE message to the handler. The handler
 * calls initParam, which, when the size or orientation has changed, rebuilds the Filters, the work
 * bitmap, the draw matrix and the support panel. Each frame then goes through updateData, which
 * drops frames whose byte length belongs to another preview size, filters the rest into bmp and
 * draws them with paint. The synchronized methods and blocks share the lock on this, so bmp is not
 * recycled or replaced while a frame is filtered, drawn or copied for saving.
 */
package com.selnevel.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.selnevel.nicecamera.MainActivity;
import com.selnevel.nicecamera.R;
import com.selnevel.nicecamera.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class Preview extends SurfaceView
{
	private final Handler mHandler = new MainHandler() ;
	private MagicCameraActivity ctx = null ;
	private final static int RESTART_PREVIEW = 3 ;
	private final static int SET_SIZE = 4 ;
	private Filters filters ;
	private int prevWidth ;
	private int prevHeight ;
	private int supportValue ;
	private int fid ;
	private int oriention ;
	private int mOriention ;
	private boolean inited = false ;
	private boolean hasSupport ;
	private Bitmap bmp ;
	private Paint paint ;
	private float factorx ;
	private float factory ;
	private Matrix matrix ;

	private boolean bStopUpdateData = false ;
	/**
	 * Key for one preview size together with the frame byte length seen for it; len 0 means no
	 * frame has been matched yet. equals compares only the pixel area, so 640x480 and 480x640
	 * count as equal.
	 */
	class Param {
		int width ;
		int height ;
		int len ;
		Param(int w , int h , int l) {width= w ; height = h ; len = l; }
		public boolean equals(Object o) {
			if(o instanceof Param) {
				Param p = (Param)o ;
				return p.width * p.height == width * height  ;
			} else 
				return false ;
		}
		public String toString() {
			return "w " + width + " height " + height + " len "+len ;
		}
	}
	private Param thisParam ;
	/**
	 * Every preview size used so far, each mapped to itself so updateData can look up its entry
	 * and update len.
	 */
	private HashMap<Param , Param> params = new HashMap<Param,Param>() ;

	public Preview(Context context)
	{
		super(context) ;
		ctx = (MagicCameraActivity) context ;
		mDrawMatrix = new Matrix() ;
		mTempMatrix = new Matrix() ;
		setZOrderMediaOverlay(true) ;
	}

	public Preview(Context context , AttributeSet attrs)
	{
		super(context , attrs ) ;
		ctx = (MagicCameraActivity) context ;
		mDrawMatrix = new Matrix() ;
		mTempMatrix = new Matrix() ;
		setZOrderMediaOverlay(true) ;
	}

	private int bLeft ;
	private int bTop ;
	private int bWidth ;
	private int bHeight ;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec) ;
		int width = getWidth() ;
		int height = getHeight() ;
		// A strip on the right edge: 30 px wide, 3 px in from the edge and covering the middle 80%
		// of the height. With a height of 1000 it spans y 100 to 900.
		bWidth = 30 ;
		bHeight = height * 8 / 10 ;
		bLeft = width - bWidth - 3 ;
		bTop = height / 10 ;

	}


	private Matrix mDrawMatrix ;
	private Matrix mTempMatrix ;
	public void paint(Canvas canvas , Matrix filterMatrix)
	{

		canvas.drawColor(Color.BLACK) ;

		// Uses the same lock as updateData and onDestroy, so bmp cannot be recycled in the middle
		// of a draw.
		synchronized(this) {
			if(bmp != null)
			{
				// Starts from the orientation matrix built in changePreviewSize, then applies the
				// filter's own transform after it.
				mDrawMatrix.set(matrix) ;
				if(filterMatrix != null)
					mDrawMatrix.postConcat(filterMatrix) ;
				canvas.drawBitmap(bmp, mDrawMatrix, null) ;
			}	
		}

	}

	public void onResume()
	{
	}

	public void onPause()
	{
		paint = null ;
		// Drops any pending restart request so that it cannot fire while paused.
		mHandler.removeMessages(RESTART_PREVIEW) ;
		setOnTouchListener(null) ;
	}

	private int totalSize ;
	private void init(int w , int h)
	{

		// changePreviewSize rebuilds the size and the filter. Only after this do the support
		// getters report values from the filter.
		changePreviewSize(w,h,fid) ;

		inited = true ;
		totalSize = prevWidth * prevHeight ;

	}

	
	public void onDestroy()
	{
		synchronized(this) {
			if(bmp != null) {
				bmp.recycle() ;
				bmp = null ;
			}

		}
		if(filters != null )
		{
			filters.release() ;
			filters = null ;
		}

	}

	
	
	/**
	 * Sets a flag that nothing in this class resets, so every later updateData call returns at
	 * once.
	 */
	public synchronized void stopUpdateData() {

		bStopUpdateData = true ;
		if(filters != null)
		{
			filters.release() ;
			filters = null ;
		}
	}

	private boolean isBack = false ;
	public synchronized void updateData(byte[] data)
	{

		if(bStopUpdateData) return ;

		if(prevWidth == 0 || prevHeight == 0) return ;
		if(thisParam == null) return ;
		// Frames of the old size can still arrive after a size change. The first frame for the new
		// size records its length in len, unless another known size with a different area already
		// owns that length; in that case the frame is dropped. Later frames must match len
		// exactly. For example, if 640x480 recorded length L, then after a switch to 1280x720 a
		// frame of length L is skipped.
		Param param = params.get(thisParam) ;
		if(param != null) {
			if(param.len == 0) {
				Param p = null ;
				for(Param param2 : params.values()) {
					if(param2.len == data.length && !param2.equals(thisParam)) {
						p = param2 ;
						break ;
					}
				}
				if(p != null)
					return ;
				param.len = data.length ;
			} else {
				if(param.len != data.length)
					return ;
			}
		} else
			return ;

		if(filters != null)
			if(filters.filter(data,bmp))
				ctx.infoSuggest() ;

		if(filters != null)
			filters.getMatrix(mTempMatrix) ;

		SurfaceHolder surfaceHolder = getHolder() ;
		Canvas c = null ;
		try {
			// lockCanvas returns null when the surface is not ready, and the frame is then
			// skipped. Unlock failures are ignored so that they do not throw out of the frame
			// path.
			c = surfaceHolder.lockCanvas() ;
			if(c != null )
				paint(c,mTempMatrix) ;
		} finally {
			if(c != null ) {
				try { surfaceHolder.unlockCanvasAndPost(c) ; } catch(Exception e) {}
			}
		}

	}



	protected synchronized void goNext() {
		if(!inited) return ;

		if(filters != null) {
			filters.goNext() ;
			// After switching filter, the top two rows of bmp (2 × prevWidth pixels) are blanked
			// to black. The cached support state is then refreshed for the new filter.
			int tmp[] = new int[prevWidth*2] ;
			for(int i = 0 ; i < prevWidth*2 ; i++) {
				tmp[i] =Color.BLACK ;
			}
			bmp.setPixels(tmp, 0, prevWidth, 0, 0, prevWidth, 2) ;
			tmp = null ;
			hasSupport = hasSupport() ;
			supportValue = getSupportValue() ;
		}
	}

	protected synchronized void goPrev() {
		if(!inited) return ;

		if(filters != null) {
			// Same as goNext, but steps to the previous filter.
			filters.goPrev() ;
			int tmp[] = new int[prevWidth*2] ;
			for(int i = 0 ; i < prevWidth*2 ; i++) {
				tmp[i] =Color.BLACK ;
			}
			bmp.setPixels(tmp, 0, prevWidth, 0, 0, prevWidth, 2) ;
			tmp = null ;
			hasSupport = hasSupport() ;
			supportValue = getSupportValue() ;
		}
	}

	public boolean hasSupport() {
		// Before init there is no Filters, so these getters return fixed defaults (false, -1, 0
		// and 0), and onChange does nothing.
		return inited ? filters.hasSupport() : false ;
	}
	public int  getSupportId() {
		return inited ? filters.getSupportId() : -1;
	}

	public int getSupportValue() {
		return inited ?  filters.getSupportValue() : 0 ;
	}

	public int getFilterPos() {
		return inited ? filters.getPos() : 0 ;
	}
	public void onChange(int value) {
		if(inited) {
			filters.setSupportValue(value);
		}
	}

	public Camera getCamera()
	{
		return ((MainActivity)ctx.getParent()).getCamera() ;
	}

	/**
	 * Any failure, whether thrown or returned as false, ends in a short toast and a false result.
	 */
	public boolean takePicture() {
		boolean ret = false ;
		try {
			ret = saveInner() ;
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		if(!ret)
			Toast.makeText(ctx,R.string.saveerror, Toast.LENGTH_SHORT).show();
		return ret ;
	}

	private File findOldestFile(File dir) {
		// Returns null for an empty directory. When two times are equal, the file listed first
		// wins.
		File files[] = dir.listFiles() ;
		long oldestTime = Long.MAX_VALUE;
		File oldest = null ;
		for (int i = 0; i < files.length; i++)
		{
			if(files[i].lastModified() < oldestTime) {
				oldestTime = files[i].lastModified() ;
				oldest = files[i] ;
			}
		}
		return oldest ;
	}

	public boolean saveInner()
	throws Exception {
		// Crops the frame to the screen's aspect ratio, turns it by mOriention and writes it as
		// JPEG at quality 90 to Utils.getInnerFile(). The image is treated as portrait, so its
		// width is prevHeight.
		if(prevHeight == 0 || prevWidth == 0) return false ;
		File anotherFile = Utils.getInnerFile() ;
		boolean retval = false ;
		FileOutputStream out = null ;
		int imageWidth = prevHeight ;
		int imageHeight = prevWidth ;
		int screenWidth = (int) (imageWidth*factorx) ;
		int screenHeight = (int) (imageHeight*factory) ;
		float screen_factor = (float)screenWidth / (float)screenHeight ;

		int newImageWidth ;
		int newImageHeight ;
		int deltaWidth ;
		int deltaHeight ;
		// The axis that is stretched less decides which side gets cut. Example: a 640x480 preview
		// on a 720x1280 screen gives factorx 1.5, factory 2 and screen_factor 0.5625. The width is
		// then cut: newImageWidth is 360, deltaWidth is (480−360)/2−1 = 59, and the height stays
		// 640.
		if(factorx < factory) {
			newImageWidth = (int) (imageHeight * screen_factor);
			if(newImageWidth > imageWidth)
				newImageWidth = imageWidth ;
			deltaWidth = (imageWidth - newImageWidth)/2 - 1 ;
			deltaHeight = 0 ;
			newImageHeight = imageHeight;
		} else {
			newImageHeight = (int) (imageWidth / screen_factor);
			if(newImageHeight > imageHeight)
				newImageHeight = imageHeight ;
			deltaHeight = (imageHeight - newImageHeight)/2 - 1 ;
			deltaWidth = 0 ;
			newImageWidth = imageWidth ;
		}

		// These clamps keep the crop inside the image. The −1 above makes the delta −1 when
		// nothing is cut, and it is raised to 0 here.
		if(newImageWidth > imageWidth) newImageWidth = imageWidth ;
		if(newImageHeight > imageHeight) newImageHeight = imageHeight ;

		if(deltaWidth < 0) deltaWidth = 0 ;
		if(deltaHeight < 0) deltaHeight = 0 ;
		if(newImageWidth + deltaWidth > imageWidth) {
			deltaWidth = imageWidth - newImageWidth ;
		}
		if(newImageHeight + deltaHeight > imageHeight) {
			deltaHeight = imageHeight - newImageHeight;
		}

		int targetData[] = new int[newImageHeight * newImageWidth] ;
		int src[] = filters.getSrc() ;
		// The crop is mapped back to source terms: x runs along prevWidth (columns) and y along
		// prevHeight (rows), because src is stored row by row with prevWidth pixels per row. In
		// the example above, rows 59 to 418 and all 640 columns are kept.
		int xOffset = deltaHeight;
		int yOffset = deltaWidth;
		int xWidth = newImageHeight;
		int yHeight = newImageWidth;
		int index = 0 ;
		int h = xWidth + xOffset;
		int w = yHeight + yOffset;
		synchronized(this) {

			// For 90, each output row is one source column read from the bottom up, which is a
			// clockwise quarter turn. The result is yHeight wide and xWidth tall.
			if(mOriention == 90)
			{
				for(int i = xOffset; i < h && i < prevWidth ; i++)
				{
					for(int j = w - 1 ; j >= yOffset ; j--)
					{
						// OR-ing with 0xff000000 forces full alpha on every copied pixel.
						targetData[index++] = 0xff000000 | src[i + j * prevWidth] ;
					}
				}
			}
			else if(mOriention == 180)
			{
				for(int i = w - 1 ; i >= yOffset; i--)
				{
					for(int j = h - 1 ; j >= xOffset ; j--)
					{
						targetData[index++] = 0xff000000 | src[j + i * prevWidth] ;
					}									
				}
			} else if (mOriention == 270)
			{	
				for(int j = h - 1 ; j >= xOffset ; j--)
				{
					for(int i = w - 1 ; i >= yOffset ; i--)
					{
						targetData[index++] = 0xff000000 | src[j + i * prevWidth] ;
					}
				}									
			} else {	
				for(int i = yOffset ; i < w ; i++)
				{
					for(int j = xOffset ; j < h ; j++)
					{
						targetData[index++] = 0xff000000 | src[j + i * prevWidth] ;
					}
				}									
			}
		}
		src = null ;

		int ww;
		int hh;

		// Quarter turns swap the width and height of the output.
		if(mOriention == 90 || mOriention == 270)
		{
			ww = yHeight;
			hh = xWidth;
		}
		else
		{
			ww = xWidth;
			hh = yHeight;
		}

		Bitmap target = Bitmap.createBitmap(targetData, ww, hh,
				Bitmap.Config.ARGB_8888);
		targetData = null ;
		// compress writes through a buffer. Any failure while writing or closing leaves retval
		// false, and the underlying stream is always closed in finally.
		try {       
			out = new FileOutputStream(anotherFile);

			BufferedOutputStream bos = new BufferedOutputStream(out) ;
			target.compress(Bitmap.CompressFormat.JPEG, 90, bos);

			try {
				bos.flush() ;
				bos.close();
				out.flush();    

			} catch (Throwable e) {

				retval = false ;
				throw e;
			}
			retval = true ;
		} catch (Throwable e) {
			retval =  false ;
		}        

		finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}

		target.recycle() ;
		return retval ;
	}

	/**
	 * Rebuilds everything tied to the preview size: a new Filters set to filter fid with its saved
	 * support value, a support panel that is shown and given a range only when the filter has one,
	 * a new prevWidth × prevHeight bitmap, and the orientation matrix. It is reached through init
	 * from the SET_SIZE handler.
	 */
	public synchronized void changePreviewSize(int w , int h   , int iFid)
	{
		prevWidth = w ;
		prevHeight = h ;
		fid = iFid ;
		if(filters != null) {
			filters.release() ;
			filters = null ;
		}

		Settings set = new Settings() ;
		set.load(ctx);

		filters = new Filters(prevWidth,prevHeight) ;
		filters.nextFilter(fid) ;

		if(filters.hasSupport()) {
			filters.setSupportValue(set.getSupportValue(filters.getSupportId())) ;
		}

		hasSupport = filters.hasSupport() ;
		supportValue = filters.getSupportValue() ;

		if(hasSupport) {
			ctx.findViewById(R.id.support_panel).setVisibility(View.VISIBLE);
			((SupportView)ctx.findViewById(R.id.support_view)).setRange(Settings.getSupportRange(fid,false),Settings.getSupportRange(fid,true));
			((SupportView)ctx.findViewById(R.id.support_view)).setValue(supportValue);
		} else
			ctx.findViewById(R.id.support_panel).setVisibility(View.INVISIBLE);


		if(bmp != null) {
			bmp.recycle() ;
			bmp = null ;
		}

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm  = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)  ;
		wm.getDefaultDisplay().getMetrics(dm);
		int swidth  = dm.widthPixels;
		int sheight = dm.heightPixels;

		// The scale from preview to screen uses crossed axes because the preview is shown turned
		// to portrait: screen width is measured against prevHeight, and screen height against
		// prevWidth. saveInner depends on these values.
		factorx = (float)swidth / prevHeight ;
		factory = (float)sheight / prevWidth ;
		bmp = Bitmap.createBitmap(prevWidth,prevHeight,Bitmap.Config.ARGB_8888) ;

		// The last argument is true for the front camera, because isBack holds the back flag
		// passed to initParam.
		matrix = Util.getMatrix(mOriention,prevWidth,prevHeight,dm.widthPixels,dm.heightPixels,!isBack) ;
		totalSize = prevWidth * prevHeight ;

		// 适配大小
		thisParam = new Param(prevWidth,prevHeight,0) ;
		// thisParam starts with len 0, so the next accepted frame in updateData sets its expected
		// length.
		params.put(thisParam, thisParam) ;	
	}

	private synchronized void initParam(int w, int h, int oriention , boolean back)
	{
		// Only a change of size or orientation triggers a rebuild. A back/front change alone, at
		// the same size and orientation, keeps the old matrix.
		if(prevWidth != w || prevHeight != h || mOriention != oriention )
		{	
			prevWidth = w;

			prevHeight = h;
			isBack = back ;
			mOriention = oriention;
			init(w,h);
		}
	}

	/**
	 * Runs on the looper of the thread that created the view. SET_SIZE unpacks the bundle built by
	 * setPreviewParam, and RESTART_PREVIEW asks the activity to restart.
	 */
	private class MainHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{

			case RESTART_PREVIEW:
			{
				ctx.restartPreview();
			}
			break ;
			case SET_SIZE:
			{
				int w = msg.getData().getInt("width") ;
				int h = msg.getData().getInt("height") ;
				initParam(w , h , msg.getData().getInt("oriention"), msg.getData().getBoolean("back")) ;	
			}
			break ;
			default:
				break ;

			}
		}

	}

	/**
	 * fid is stored at once, but the resize happens later, when the handler processes SET_SIZE.
	 * The bundle keys must match the ones read in handleMessage.
	 */
	public void setPreviewParam(int w , int h , int iFid, int oriention , boolean back) 
	{
		Bundle bu = new Bundle();
		this.fid = iFid ;
		bu.putInt("width", w);
		bu.putInt("height", h);
		bu.putBoolean("back", back);
		bu.putInt("oriention", oriention);
		Message msg = Message.obtain();
		msg.setData(bu);
		msg.what = SET_SIZE;
		mHandler.sendMessage(msg);
	}

	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
	{

		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
		}
	};


}
