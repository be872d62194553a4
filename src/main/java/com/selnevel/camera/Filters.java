/*
 * Keeps five camera filters in a fixed list and sends every frame and support-value call to the
 * selected one. Each switch closes the old filter, takes the new one by position, applies any
 * support value Settings stores for that position, opens it and restarts frame timing. save and
 * restore return to an earlier position.
 */
package com.selnevel.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.ArrayList;

public class Filters {
	public static int ID_CARTOON = 0;
	public static int ID_PHOTO = 2;
	public static int ID_FISH = 3;
	public static int ID_SOBEL = 4;
	public static int ID_SOBELR = 1;
	public static int ID_DUMMY = 5;

	private Context ctx;
	private ArrayList<CFilter> filters = new ArrayList<CFilter>();
	private int fidx = -1;
	private CFilter iFilter = null;
	private int total = 0;
	private int num = 0;
	private boolean needSuggest = false;

	private int savedPos = -1;

	public Filters(int width, int height, boolean fromGallery) {
		// List positions 0 to 4 match the ID constants by number, and onChange reads Settings by
		// position, so changing this order changes which stored value each filter receives.
		filters.add(new Cartoon(width, height, fromGallery));
		filters.add(new Sobel(width, height, false, fromGallery));
		filters.add(new Photo(width, height, fromGallery));
		filters.add(new Fish(width, height));
		filters.add(new Sobel(width, height, true, fromGallery));
	}

	public Filters(int width, int height) {
		this(width, height, false);
	}

	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Only a Settings value other than -1 is applied; with no context set, the filter keeps its
	 * own value.
	 */
	private void onChange(CFilter aFilter, int id) {
		if (ctx != null) {
			Settings set = new Settings();
			set.load(ctx);
			int v = set.getSupportValue(id);
			if (v != -1) {
				aFilter.setSupportValue(v);
			}
		}
	}

	public int getSupportMax() {
		return iFilter != null ? iFilter.getSupportMax() : 0;
	}

	public int getSupportMin() {
		return iFilter != null ? iFilter.getSupportMin() : 0;
	}

	public int[] getSrc() {
		return iFilter.getSrc();
	}

	public synchronized void save() {
		savedPos = fidx;
	}

	public synchronized int getPos() {
		return fidx;
	}

	public synchronized int getId() {
		return iFilter != null ? iFilter.getId() : 0;
	}

	public void getMatrix(Matrix m) {
		if (iFilter != null) {
			iFilter.getMatrix(m);
		}
	}

	/**
	 * Does nothing until save has run with a filter selected, when the saved position is current,
	 * or after release empties the list.
	 */
	public synchronized void restore() {
		if (savedPos != fidx && savedPos >= 0 && savedPos < filters.size()
				&& filters.size() > 1) {
			if (iFilter != null) {
				iFilter.close();
			}
			fidx = savedPos;
			iFilter = filters.get(savedPos);
			onChange(iFilter, fidx);
			iFilter.open();
		}
	}

	/**
	 * The position is reduced modulo the list size, so pos 7 selects position 2, the Photo filter.
	 */
	public synchronized void nextFilter(int pos) {
		if (fidx != pos) {
			fidx = pos;
			fidx = fidx % filters.size();
			if (null != iFilter) {
				iFilter.close();
			}
			iFilter = filters.get(fidx);
			onChange(iFilter, fidx);
			iFilter.open();
			total = 0;
			num = 0;
		}
	}

	public synchronized void goNext() {
		nextFilter();
	}

	/**
	 * Starting from -1, before any selection, -1 - 1 + 5 = 3 picks position 3; adding the size
	 * before the modulo keeps the index non-negative.
	 */
	public synchronized void goPrev() {
		fidx--;
		fidx += filters.size();
		fidx = fidx % filters.size();
		if (null != iFilter) {
			iFilter.close();
		}
		iFilter = filters.get(fidx);
		onChange(iFilter, fidx);
		iFilter.open();
		total = 0;
		num = 0;
	}

	public synchronized void nextFilter() {
		fidx++;
		fidx = fidx % filters.size();
		if (null != iFilter) {
			iFilter.close();
		}
		iFilter = filters.get(fidx);
		onChange(iFilter, fidx);
		iFilter.open();
		total = 0;
		num = 0;
	}

	public synchronized void prevFilter() {
		fidx += filters.size();
		fidx--;
		fidx = fidx % filters.size();
		if (null != iFilter) {
			iFilter.close();
		}
		iFilter = filters.get(fidx);
		onChange(iFilter, fidx);
		iFilter.open();
		total = 0;
		num = 0;
	}

	public synchronized void release() {
		if (null != iFilter) {
			iFilter.close();
		}
		filters.clear();
		fidx = -1;
	}

	public boolean getNeedSuggest() {
		return needSuggest;
	}

	/**
	 * Like the other pass-through calls, this needs a filter selected by a switch method first.
	 */
	public synchronized boolean filter(Bitmap input, Bitmap bmp) {
		iFilter.filter(input, bmp);
		return true;
	}

	public synchronized boolean filter(byte[] input, Bitmap bmp) {
		boolean ret = false;
		// Only the first 11 frames after a switch are timed; num then stays at 11, so the check
		// below fires at most once per selection.
		if (num <= 10) {
			long t1 = System.currentTimeMillis();
			iFilter.filter(input, bmp);
			t1 = (System.currentTimeMillis() - t1);
			total += t1;
			num++;
			// Example: 11 frames totalling 3520 ms average 320 ms, which sets needSuggest and
			// returns true for that frame only; needSuggest is never cleared in this class.
			if (num > 10 && (total / num) >= 300) {
				needSuggest = true;
				ret = true;
			}
		} else {
			iFilter.filter(input, bmp);
		}
		return ret;
	}

	public int getSupportId() {
		return iFilter.getId();
	}

	public synchronized boolean hasSupport() {
		return iFilter.hasSupport();
	}

	public synchronized int getSupportValue() {
		return iFilter.getSupportValue();
	}

	public synchronized void setSupportValue(int i) {
		iFilter.setSupportValue(i);
	}
}
