/*
 * Settings screen that stores the mute, slice and cartoon support value options and links to the
 * about page. Every getter and setter builds a fresh Settings and loads it, and each setter saves
 * it straight back, so each checkbox toggle is stored at once and the activity keeps no settings
 * state. The support value is picked in a managed dialog: showDialog(1) leads to onCreateDialog,
 * which maps the stored number to one of three rows, and the OK button maps the chosen row back to
 * a number.
 */
package com.selnevel.nicecamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selnevel.camera.Filters;
import com.selnevel.camera.Settings;

public class SettingActivity extends Activity {
	private CheckBox muteBox;
	private CheckBox sliceBox;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_setting);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		findViewById(R.id.id_set_support).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				showDialog(1);						
			}
		});
		
		muteBox = (CheckBox) findViewById(R.id.id_setting_mute);
		// The box is set from the stored value before its listener is attached, so this initial
		// setChecked does not write back.
		muteBox.setChecked(getMute());
		muteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setMute(isChecked);
			}
		});
		
		sliceBox = (CheckBox) findViewById(R.id.id_set_slice);
		sliceBox.setChecked(getSlice());
		sliceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setSlice(isChecked);
			}
		});

		findViewById(R.id.id_set_about).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
		
	}
	
	private void setSupport(int v) {
		Settings set = new Settings();
		set.load(this);
		set.setSupportValue(Filters.ID_CARTOON, v);
		set.save(this);
	}
	
	private boolean getSlice() {
		Settings set = new Settings();
		set.load(this);
		return set.getSlice();
	}
	
	private void setSlice(boolean b) {
		Settings set = new Settings();
		set.load(this);
		set.setSlice(b);
		set.save(this);
	}
	
	private boolean getMute() {
		Settings set = new Settings();
		set.load(this);
		return set.getMute();
	}
	
	private void setMute(boolean b) {
		Settings set = new Settings();
		set.load(this);
		set.setMute(b);
		set.save(this);
	}
	
	private int getSupport() {
		Settings set = new Settings();
		set.load(this);
		return set.getSupportValue(Filters.ID_CARTOON);
	}
	
	private ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 1: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.setting_supportvalue);
			int v = getSupport();
			int setindex = 0;
			// The stored value falls into a row: 26 and up gives row 0, 21 to 25 row 1, below 21
			// row 2. Example: 22 preselects row 1.
			if(v >= 26) {
				setindex = 0;
			} else if(v >= 21) {
				setindex = 1;
			} else {
				setindex = 2;
			}
			// The shared listener starts at the preselected row, so pressing OK without tapping
			// saves that row.
			choiceListener.which = setindex;
			builder.setSingleChoiceItems(R.array.cfcontrast, setindex, choiceListener);
			DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// getWhich returns the last row tapped, or the preselected row if none was
					// tapped.
					int index = choiceListener.getWhich();
					int value = 0;
					// Rows map back to 30, 24 and 19, each inside its own bucket above, so
					// reopening preselects the same row; a stored 22 confirmed unchanged is saved
					// as 24.
					if(index == 0) {
						value = 30;
					} else if(index == 1) {
						value = 24;
					} else {
						value = 19;
					}
					setSupport(value);
				}
			};
			builder.setPositiveButton(R.string.normal_ok, btnListener);
			dialog = builder.create();
		}	
		break;
		}
		
		// Any id other than 1 yields null.
		return dialog;
	}

    /**
     * Keeps the last row tapped; onCreateDialog and the OK button share the single instance held
     * in choiceListener.
     */
    private class ChoiceOnClickListener implements DialogInterface.OnClickListener {
    	private int which = 0;
        public void onClick(DialogInterface dialog, int which) {
            this.which = which;
        }
        public  int getWhich() {
            return which;
        }
    }
}
