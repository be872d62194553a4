/*
 * Base class for the pixel filters. It stores the frame size, gives an identity display matrix and
 * default answers meaning "no adjustable value", and owns two int buffers that subclasses fill and
 * pass to native encoders. open() must run before any filtering, and close() drops the buffers.
 */
package com.selnevel.camera;

import android.graphics.Matrix;

public abstract class CFilterImpl implements CFilter {

	protected int width, height;
	protected int[] src, row;


	private boolean fromGallery;

	static public int MAX_LINE = 20;
	static public int MAX_PER_LINE = 20;

	public CFilterImpl(int w, int h) {
		this(w, h, false);
	}

	public CFilterImpl(int w, int h, boolean fromGallery) {
		width = w;
		height = h;
		this.fromGallery = fromGallery;
	}

	public int getId() {
		return 0;
	}

	private static float[] values = { 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
			0.0f, 0.0f, 1.0f };

	public void getMatrix(Matrix m) {
		m.setValues(values);
	}

	/**
	 * Gallery filters other than the photo one read their input in blocks of at most MAX_PER_LINE
	 * rows, so src only needs that many rows. Camera frames and the photo filter decode a whole
	 * frame at once.
	 */
	public void open() {
		if (fromGallery) {
			if(getId()==Filters.ID_PHOTO){
				src = new int[width * height];
			}else{
				src = new int[width * MAX_PER_LINE];
			}
			
		} else {
			src = new int[width * height];
		}
		row = new int[width * MAX_LINE];
	}

	public boolean isFromGallery() {
		return fromGallery;
	}

	public void close() {
		src = null;
		row = null;
	}

	public int[] getSrc() {
		return src;
	}

	public boolean hasSupport() {
		return false;
	}

	public int getSupportValue() {
		return 0;
	}

	public int getSupportMax() {
		return 0;
	}

	public int getSupportMin() {
		return 0;
	}

	public void setSupportValue(int iv) {

	}

	public native void decode(byte[] input, int[] oInput, int iWidth,
			int iHeight);

	public native void decodeYUV(byte[] input, int[] oInput, int iWidth,
			int iHeight);

}
