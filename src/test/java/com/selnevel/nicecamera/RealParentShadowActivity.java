package com.selnevel.nicecamera;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host-side fix: ShadowActivity.getParent() ignores the mParent that LocalActivityManager sets,
 * so a child activity of an ActivityGroup would see no parent.
 */
@Implements(Activity.class)
public class RealParentShadowActivity extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity p = super.getParent();
		return p != null ? p : ReflectionHelpers.getField(real, "mParent");
	}
}
