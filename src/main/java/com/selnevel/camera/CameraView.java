/*
 * Shows the camera preview on a SurfaceView and passes each raw preview frame to a CameraListener.
 * Starting a preview opens the back or front camera, chooses a preview size close to the screen's
 * shape, attaches the surface and the frame callback, and builds a matrix that rotates and scales
 * the landscape preview to fill the portrait screen. Lifecycle calls and surface callbacks start
 * and stop the preview. A Handler drives the focus rectangle and the listener notifications.
 * Holding the focus key runs autofocus, and its callback leads through MSG_SUCCESS_FOCUS and
 * TAKE_PICTURE to readyTakePicture.
 */
package com.selnevel.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.selnevel.nicecamera.R;
import com.selnevel.nicecamera.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraView extends SurfaceView {
	private Camera mCamera;
	private boolean isTakingPicture;
	private int mOriention;

	private SurfaceHolder mHolder = null;

	/**
	 * Factor that maps preview pixels to screen pixels. It is the larger of the two axis ratios,
	 * so the preview covers the whole screen and any overflow is cropped.
	 */
	private float scale = 0.0f;

	/**
	 * Screen-pixel offsets that centre the scaled preview. They are zero or negative on the axis
	 * that overflows.
	 */
	private int deltax, deltay;

	private Matrix matrix = new Matrix();

	private boolean mPausing = false;
	private boolean mPreviewing = false;

	private boolean mFirstTimeInitialized = false;
	private FocusRectangle mFocusRectangle;

	private static final int FIRST_TIME_INIT = 4;
	private static final int TAKE_PICTURE = 5;

	private static final int MSG_SET_SIZE = 6;

	private static final int MSG_SET_ARRAY = 7;
	private static final int MSG_CLEAR_FOCUS = 8;

	private static final int PRE_TAKE_PICTURE = 9;
	private static final int MSG_UPDATE_FOCUS = 10;
	private static final int MSG_SUCCESS_FOCUS = 11;

	private static final int FOCUS_NOT_STARTED = 0;
	private static final int FOCUSING = 1;
	private static final int FOCUS_SUCCESS = 2;
	private static final int FOCUS_FAIL = 3;

	private int mFocusState = FOCUS_NOT_STARTED;
	private final Handler mHandler = new MainHandler();
	/**
	 * Zero means no size has been chosen yet, so onResume falls back to the automatic selection in
	 * startPreview.
	 */
	private int previewWidth = 0, previewHeight = 0;

	private CameraListener mListener;

	/**
	 * True selects the default camera, and false selects the front-facing one.
	 */
	private boolean mNormal = true;

	
	/**
	 * Only flips the flag and forgets the size. ensureCameraDevice keeps an already open camera,
	 * so the switch takes effect only after the camera has been closed and reopened.
	 */
	public void switchCamera() {
		mNormal = !mNormal;
		previewWidth = 0;
		previewHeight = 0;
	}

	public Matrix getViewMatrix() {
		return matrix;
	}

	/**
	 * Runs on the looper of the thread that constructed the view, so messages posted from camera
	 * callbacks update the focus rectangle and the listener there.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_SET_SIZE:
				if (mListener != null) {
					mListener.onPreviewSize(mPublishWidth, mPublishHeight,
							mOriention, mNormal);
				}

				break;

			case MSG_SET_ARRAY:
				if (mListener != null) {
					mListener.publishPreviewSizesToSettingBar(mPublishArray);
				}

				break;

			case FIRST_TIME_INIT: {
				initializeFirstTime();
				break;
			}

			case MSG_CLEAR_FOCUS:
				mFocusState = FOCUS_NOT_STARTED;
				updateFocusIndicator();
				break;

			case PRE_TAKE_PICTURE:
				isTakingPicture = true;
				break;

			case TAKE_PICTURE: {
				mListener.readyTakePicture();
				mFocusState = FOCUS_NOT_STARTED;
				updateFocusIndicator();
			}
				break;

			case MSG_UPDATE_FOCUS:
				updateFocusIndicator();
				break;

			// Shows the success indicator first, then queues the capture so that it runs after the
			// redraw.
			case MSG_SUCCESS_FOCUS: {
				updateFocusIndicator();
				mHandler.sendEmptyMessage(TAKE_PICTURE);
			}
				break;

			default:
				break;
			}
		}
	}

	public CameraView(Context context) {
		super(context);

		DisplayMetrics dm = new DisplayMetrics();
		
		WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		swidth = dm.widthPixels;
		sheight = dm.heightPixels;
	}

	private int swidth, sheight;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);

		DisplayMetrics dm = new DisplayMetrics();
		
		WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		swidth = dm.widthPixels;
		sheight = dm.heightPixels;
	}

	public void onCreate(Activity act, CameraListener l) {
		mListener = l;

		mFocusRectangle = (FocusRectangle) act
				.findViewById(R.id.focus_rectangle);

		// The camera is opened on a worker thread, but join() below waits for it. onCreate
		// therefore returns only after the first startPreview has finished or failed.
		Thread openCameraThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mStartPreviewFail = false;
					startPreview();
				} catch (Exception e) {
					e.printStackTrace(System.out);
					mStartPreviewFail = true;
				}
			}
		});
		openCameraThread.start();

		final SurfaceHolder holder = getHolder();

		holder.addCallback(callback);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		try {
			openCameraThread.join();
			// A failed first start finishes the activity and also stops onResume from retrying.
			if (mStartPreviewFail) {
				Toast.makeText(act, R.string.camera_error, Toast.LENGTH_SHORT).show();
				act.finish();
			}
		} catch (InterruptedException e) {
		}

	}

	public void onDestroy() {
		previewWidth = 0;
		previewHeight = 0;
	}

	public void onResume() {
		mPausing = false;

		// Reuses the size in use before pausing. Any started preview leaves previewWidth and
		// previewHeight set, so size selection only runs again for a fresh view or after onDestroy
		// or switchCamera.
		if (!mPreviewing && !mStartPreviewFail) {
			try {
				if (previewWidth != 0 && previewHeight != 0) {
					startPreviewWithSize(previewWidth, previewHeight);
				} else {
					startPreview();
				}
			} catch (Exception e) {
			}
		} 

		if (mHolder != null) {
			if (!mFirstTimeInitialized) {
				mHandler.sendEmptyMessage(FIRST_TIME_INIT);
			}
		}
	}

	public void onPause() {
		mPausing = true;
		stopPreview();

		closeCamera();
		// Drops queued initialisation and capture messages so that none of them runs against the
		// released camera.
		mHandler.removeMessages(FIRST_TIME_INIT);
		mHandler.removeMessages(TAKE_PICTURE);

	}

	private void ensureCameraDevice() {
		int frontCameraId = -1;
		// The back camera's orientation is taken as 90 degrees. Only a front camera that is found
		// reports its own value.
		mOriention = 90;

		if (!mNormal) {
			try {
				// Camera enumeration needs API 9. On older systems, or when no front camera
				// exists, the default camera is opened instead.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
					for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
						CameraInfo info = new CameraInfo();
						Camera.getCameraInfo(i, info);
						if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
							frontCameraId = i;
							mOriention = info.orientation;
							break;
						}
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			if (mCamera == null) {
				if (frontCameraId != -1) {
					mCamera = Camera.open(frontCameraId);
				} else {
					mCamera = Camera.open();
					mOriention = 90;
				}

			}
		} else {
			if (mCamera == null) {
				mCamera = Camera.open();
				mOriention = 90;
			}
		}
	}


	public void stopPreview() {
		// Notifies the listener first, even when no preview is running.
		mListener.onStopCamera();
		if (mCamera != null && mPreviewing == true) {
			setCallback(null);
			setPreviewDisplay(null);
			mCamera.stopPreview();
		}
		clearFocusState();
		mPreviewing = false;
	}

	private boolean canTakePicture() {
		return mPreviewing;
	}

	private boolean mStartPreviewFail = false;

	private void initializeFirstTime() {
		if (mFirstTimeInitialized)
			return;
		mFirstTimeInitialized = true;
	}

	private void updateFocusIndicator() {
		if (mFocusRectangle == null)
			return;

		if (mFocusState == FOCUSING) {
			mFocusRectangle.showStart();
		} else if (mFocusState == FOCUS_SUCCESS) {
			mFocusRectangle.showSuccess();
		} else if (mFocusState == FOCUS_FAIL) {
			mFocusRectangle.showFail();
		} else {
			mFocusRectangle.clear();
		}
	}

	private void updateFocused() {

		mHandler.sendEmptyMessage(MSG_SUCCESS_FOCUS);
	}

	private void updateFocusIndicatorOuter() {
		mHandler.sendEmptyMessage(MSG_UPDATE_FOCUS);

	}

	public void doFocus(boolean pressed) {
		if (mCamera != null && mPreviewing == true) {
			"infinity".equals(mCamera.getParameters().getFocusMode());
			if (pressed) { // Focus key down.
				autoFocus();
			} else { // Focus key up.
				cancelAutoFocus();
			}
		}
	}

	private final class AutoFocusCallback implements
			Camera.AutoFocusCallback {
		/**
		 * While FOCUSING, any callback counts as success whatever the focused flag says, and it
		 * leads to a picture. In other states the callback only refreshes the indicator.
		 */
		public void onAutoFocus(boolean focused, Camera camera) {
			if (mFocusState == FOCUSING) {
				mFocusState = FOCUS_SUCCESS;
				updateFocused();
			} else {
				updateFocusIndicatorOuter();
			}
		}
	}

	private AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();

	/**
	 * Runs only while previewing. If Camera.autoFocus throws, the fail indicator is shown instead
	 * of waiting for a callback.
	 */
	private void autoFocus() {
		if (mCamera != null && canTakePicture()) {
			mFocusState = FOCUSING;
			updateFocusIndicator();
			
			
			boolean succeed = false;
			try {
				mCamera.autoFocus(mAutoFocusCallback);
				succeed = true;
			} catch (Throwable ex) {
			}

			if (!succeed) {
				mFocusState = FOCUS_FAIL;
				updateFocusIndicator();
			}

		}

	}

	private void cancelAutoFocus() {
		// Cancels only a focus that was started, but clears the indicator in every case.
		if (mFocusState == FOCUSING || mFocusState == FOCUS_SUCCESS
				|| mFocusState == FOCUS_FAIL) {
			try {
				mCamera.cancelAutoFocus();
			} catch (Throwable ex) {
			}
		}
		clearFocusState();
	}

	private void clearFocusState() {
		mHandler.sendEmptyMessage(MSG_CLEAR_FOCUS);
	}

	/**
	 * Nulling the field makes the next ensureCameraDevice open a camera again, which is how
	 * mNormal gets honoured.
	 */
	private void closeCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			mPreviewing = false;
		}
	}

	private void setPreviewDisplay(SurfaceHolder surface) {
		if (mCamera != null && surface != null) {
			try {
				mCamera.setPreviewDisplay(surface);
			} catch (IOException ex) {
			}
		}
	}

	public void restartPreview() {
		try {
			startPreview();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the chosen preview size and fills sizeArray with candidates for the settings bar.
	 * The pick is the largest supported size within 0.5 of the target aspect ratio and no bigger
	 * than 640x480 or the screen area. If none fits, the current preview size is kept.
	 */
	private ParamSize getOptimalPreviewSize2(Camera.Parameters param,
			ParamSize screenSize, ArrayList<ParamSize> sizeArray) {

		double sum = param.getPreviewSize().width
				* param.getPreviewSize().height;
		double screenSum = screenSize.width * screenSize.height;
		// The current preview size becomes the target only when it covers 49% to just under 100%
		// of the screen area. Example: a 1920x1080 target has area 2073600, and a 1280x720 preview
		// (921600) falls below 49% (1016064), so it is not adopted.
		if (sum < screenSum && sum >= screenSum * .49) {
			screenSize.width = param.getPreviewSize().width;
			screenSize.height = param.getPreviewSize().height;
		}

		final double ASPECT_TOLERANCE = 0.5;
		double targetRatio = (double) screenSize.width / screenSize.height;

		int max = 640 * 480;

		if (max > (screenSize.width * screenSize.height)) {
			max = screenSize.width * screenSize.height;
		}

		List<Size> sizes = param.getSupportedPreviewSizes();

		ParamSize ret = null;

		if (sizes != null) {
			// Try to find an size match aspect ratio and size
			Iterator<Size> ips = sizes.iterator();

			int maxSize = -1;
			while (ips.hasNext()) {
				Size size = ips.next();

				int value = size.width * size.height;

				if ((size.height != 0)) {
					double r = (double) size.width / size.height;

					// Candidates for the list use a tighter test: fewer than 800x800 pixels and
					// within 0.3 of the target ratio.
					if (value < 800 * 800
							&& Math.abs(targetRatio - r) <= 0.3f) {
						ParamSize sz = new ParamSize(size.width, size.height,
								mOriention);
						sizeArray.add(sz);
					}

					// limit to a given size.
					if (Math.abs(targetRatio - r) > ASPECT_TOLERANCE) {
						continue;
					}

					// Example with target ratio 1.78 and max 307200: 640x480 (ratio 1.33, diff
					// 0.44) qualifies, while 720x480 is skipped because its area exceeds max.
					if (value > max) {
						continue;
					}

					if (value > maxSize) {
						maxSize = value;
						ret = new ParamSize(size.width, size.height, mOriention);
					}
				}
			}

			if (ret == null) {
				ret = new ParamSize(param.getPreviewSize().width, param
						.getPreviewSize().height, mOriention);
			}

			// With one candidate or none, the list is rebuilt from every size under
			// Utils.getMaxSize() and within 0.5 of the ratio.
			if (sizeArray.size() <= 1) {
				sizeArray.clear();

				ips = sizes.iterator();
				while (ips.hasNext()) {
					Size size = ips.next();

					int value = size.width * size.height;

					if ((size.height != 0)) {
						double r = (double) size.width / size.height;

						if (value < Utils.getMaxSize()
								&& Math.abs(targetRatio - r) < ASPECT_TOLERANCE) {
							ParamSize sz = new ParamSize(size.width,
									size.height, mOriention);
							sizeArray.add(sz);
						}
					}
				}

			}

		} else {
			ret = new ParamSize(param.getPreviewSize().width, param
					.getPreviewSize().height, mOriention);
		}

		return ret;
	}

	private int mPublishWidth, mPublishHeight;
	private ArrayList<ParamSize> mPublishArray;

	/**
	 * Applies an explicitly requested size and rebuilds the display matrix, but does not publish
	 * sizes to the listener.
	 */
	private void setCameraParametersWithSize(int w, int h) {
		final android.hardware.Camera.Parameters parameters = mCamera
				.getParameters();

		previewWidth = w;
		previewHeight = h;

		parameters.setPreviewSize(previewWidth, previewHeight);

		try {
			mCamera.setParameters(parameters);
		} catch (Throwable ex) {
		}

		previewWidth = parameters.getPreviewSize().width;
		previewHeight = parameters.getPreviewSize().height;

		float sx = (float) swidth / previewHeight;
		float sy = (float) sheight / previewWidth;

		if (sx > sy) {
			scale = sx;
		} else {
			scale = sy;
		}

		// Example: a 1080x1920 screen and a 640x480 preview give sx 2.25, sy 3.0 and scale 3.0.
		// deltax becomes -179 (truncated from -179.5) and deltay becomes 0.
		deltax = (int) (0.5f + (swidth - scale * previewHeight) * 0.5f);
		deltay = (int) (0.5f + (sheight - scale * previewWidth) * 0.5f);

		// This matrix maps (x, y) to (-y, x). Translating by previewHeight brings x back into
		// 0..previewHeight, and the result is then scaled and centred.
		matrix.setValues(new float[] { 0, -1, 0, 1, 0, 0, 0, 0, 1 });
		matrix.postTranslate(previewHeight, 0);
		matrix.postScale(scale, scale);

		matrix.postTranslate(deltax, deltay);
	}

	private void setCameraParameters() {
		// Set a preview size that is closest to the viewfinder size and has
		// the right aspect ratio.

		final android.hardware.Camera.Parameters parameters = mCamera
				.getParameters();

		mPublishArray = new ArrayList<ParamSize>();

		// Screen width and height are swapped so the target matches the landscape preview sizes.
		ParamSize ps = getOptimalPreviewSize2(parameters, new ParamSize(
				sheight, swidth, mOriention), mPublishArray);

		parameters.setPreviewSize(ps.width, ps.height);

		try {
			mCamera.setParameters(parameters);
		} catch (Throwable ex) {
		}

		previewWidth = parameters.getPreviewSize().width;
		previewHeight = parameters.getPreviewSize().height;

		mPublishWidth = previewWidth;
		mPublishHeight = previewHeight;

		mHandler.sendEmptyMessage(MSG_SET_SIZE);

		// Makes sure the applied size is in the published list and marks its entry as checked. The
		// match relies on ParamSize.equals.
		if (!mPublishArray.contains(ps)) {
			mPublishArray.add(ps);
		}

		for (int i = 0; i < mPublishArray.size(); i++) {
			ParamSize psz = mPublishArray.get(i);
			if (psz.equals(ps)) {
				psz.checked = true;
				break;
			}
		}

		mHandler.sendEmptyMessage(MSG_SET_ARRAY);

		float sx = (float) swidth / previewHeight;
		float sy = (float) sheight / previewWidth;

		if (sx > sy) {
			scale = sx;
		} else {
			scale = sy;
		}

		deltax = (int) (0.5f + (swidth - scale * previewHeight) * 0.5f);
		deltay = (int) (0.5f + (sheight - scale * previewWidth) * 0.5f);

		matrix.setValues(new float[] { 0, -1, 0, 1, 0, 0, 0, 0, 1 });
		matrix.postTranslate(previewHeight, 0);
		matrix.postScale(scale, scale);

		matrix.postTranslate(deltax, deltay);
	}

	SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			stopPreview();
			mHolder = null;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// The holder is remembered even when the camera isn't started here, so a later
			// startPreview can attach it.
			if (holder.getSurface() == null)
				return;
			mHolder = holder;

			if (mCamera == null || mPausing || mListener.isFinishing())
				return;
			// While a preview is running on a surface being created, only the display is
			// reattached. Otherwise the whole preview restarts with fresh size selection.
			if (mPreviewing && holder.isCreating()) {
				setPreviewDisplay(holder);
			} else {
				restartPreview();
			}
			if (mFirstTimeInitialized == false) {
				mHandler.sendEmptyMessage(FIRST_TIME_INIT);
			}
		}
	};

	/**
	 * Forwards each frame to the view's synchronized onPreviewFrame. setCallback holds the same
	 * view lock, so the callback is not replaced in the middle of forwarding a frame.
	 */
	PreviewCallback call = new PreviewCallback() {

		@Override
		public synchronized void onPreviewFrame(byte[] data, Camera camera) {

			CameraView.this.onPreviewFrame(data, camera);

		}
	};
	
	public synchronized void onPreviewFrame(byte[] data, Camera camera){
		if (mListener != null)
			mListener.updateData(data);
	}

	private synchronized void setCallback(PreviewCallback call) {
		mCamera.setPreviewCallback(call);
	}

	/**
	 * Restarts with a size chosen by the caller. Unlike startPreview, it does not call
	 * onStartCamera or republish sizes, and it relies on mHolder already being set.
	 */
	public void startPreviewWithSize(int w, int h) throws Exception {
		if (mPausing || mListener.isFinishing())
			return;

		ensureCameraDevice();
		if (mPreviewing) {
			stopPreview();
		}

		setCameraParametersWithSize(w, h);
		setPreviewDisplay(mHolder);

		setCallback(call);

		// On failure the camera is released before the exception is rethrown, so callers see
		// mCamera as null and mPreviewing as false.
		try {
			mCamera.startPreview();
		} catch (Throwable ex) {
			closeCamera();
			throw new RuntimeException("startPreview failed", ex);
		}
		mPreviewing = true;
	}

	public void startPreview() throws Exception {

		if (mPausing || mListener.isFinishing())
			return;

		mListener.onStartCamera();
		ensureCameraDevice();

		if (mPreviewing) {
			stopPreview();
		}
		// The first start, from onCreate, runs before any surfaceChanged, so the view's own holder
		// is used.
		if (mHolder == null) {
			mHolder = getHolder();
		}

		setCameraParameters();
		setPreviewDisplay(mHolder);

		setCallback(call);
		
		try {
			mCamera.startPreview();
		} catch (Throwable ex) {
			ex.printStackTrace(System.out);
			closeCamera();
			throw new RuntimeException("startPreview failed", ex);
		}
		mPreviewing = true;
	}

	public Camera getCamera() {
		return mCamera;
	}

	public int getDeltaX() {
		return deltax;
	}

	public int getDeltaY() {
		return deltay;
	}

	public interface CameraListener {
		public void updateData(byte[] data);

		public void onStartCamera();

		public void onStopCamera();

		public void readyTakePicture();

		public boolean isFinishing();

		public void onPreviewSize(int w, int h, int orientation, boolean normal);

		public void publishPreviewSizesToSettingBar(
				ArrayList<ParamSize> sizelist);
	}
}
