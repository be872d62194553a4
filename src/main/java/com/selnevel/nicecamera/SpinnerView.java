/*
 * ImageView that spins while on screen: each time it is attached to a window it loads and starts
 * the rotate_spinner animation, and it clears that animation on detach, so a reattached view
 * restarts from the beginning.
 */
package com.selnevel.nicecamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class SpinnerView extends ImageView {

	public SpinnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpinnerView(Context context) {
		super(context);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_spinner);
		anim.reset();
		startAnimation(anim);
	}

	@Override
	public void onDetachedFromWindow() {
		clearAnimation();
		super.onDetachedFromWindow();
	}
}
