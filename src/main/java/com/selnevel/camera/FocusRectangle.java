/*
 * Draws a 4-pixel outline of the whole view in one stored colour; each public method only sets
 * that colour and invalidates, and colour 0 means nothing is drawn.
 */
package com.selnevel.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Focus frame: white while focusing, green when focused, red when focusing failed, nothing after
 * clear.
 */
public class FocusRectangle extends View {
	private int mColor = 0;
	private Paint mPaint = new Paint();

	public FocusRectangle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4);
	}

	public void showStart() {
		show(0xffffffff);
	}

	public void showSuccess() {
		show(0xff00c853);
	}

	public void showFail() {
		show(0xffd50000);
	}

	public void clear() {
		show(0);
	}

	private void show(int color) {
		mColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mColor != 0) {
			mPaint.setColor(mColor);
			// The 2-pixel inset is half the stroke width, so the stroke, centred on the edge,
			// stays inside the view.
			canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, mPaint);
		}
	}
}
