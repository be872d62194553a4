package com.selnevel.nicecamera;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host-side fix: ShadowActivity.getParent() ignores the mParent that LocalActivityManager sets,
 * so a child activity of an ActivityGroup would see no parent; ShadowActivity.removeDialog only
 * forgets the dialog, where Android also dismisses it.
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

	@Implementation
	@Override
	protected void removeDialog(int dialogId) {
		Dialog dialog = getDialogById(dialogId);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.removeDialog(dialogId);
	}
}
