package com.selnevel.camera;

import android.graphics.Matrix;
import android.graphics.RectF;

public class Util {
	/**
	 * Matrix that draws the landscape preview bitmap turned by the camera orientation, mirrored
	 * for the front camera, scaled to cover the whole screen and centred on it.
	 */
	public static Matrix getMatrix(int orientation, int previewWidth, int previewHeight,
			int screenWidth, int screenHeight, boolean mirror) {
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		if (mirror) {
			matrix.postScale(-1, 1);
		}
		// Moves the turned bitmap back to the origin before scaling.
		RectF bounds = new RectF(0, 0, previewWidth, previewHeight);
		matrix.mapRect(bounds);
		matrix.postTranslate(-bounds.left, -bounds.top);
		float scale = Math.max(screenWidth / bounds.width(), screenHeight / bounds.height());
		matrix.postScale(scale, scale);
		matrix.postTranslate((screenWidth - scale * bounds.width()) * 0.5f,
				(screenHeight - scale * bounds.height()) * 0.5f);
		return matrix;
	}
}
