/*
 * A LinearLayout that can be inflated from XML and adds no behaviour of its own.
 */
package com.selnevel.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SupportPanel extends LinearLayout {
	private MagicCameraActivity act;
	public SupportPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
