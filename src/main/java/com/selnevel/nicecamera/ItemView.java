package com.selnevel.nicecamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A labelled entry of the main menu.
 */
public class ItemView extends TextView {

	public ItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setClickable(true);
	}
}
