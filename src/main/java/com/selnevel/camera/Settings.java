/*
 * Keeps the app's user preferences in memory and copies them to and from a private
 * SharedPreferences file. The preferences are the mute, slice, rate and liked flags, a run-time
 * counter, and a support value for each of three filter kinds. load reads every field, using
 * defaults for missing keys, and save wipes the file and writes every field back. Booleans are
 * stored as the ints 0 or 1. Setters change only the in-memory copy until save is called.
 */
package com.selnevel.camera;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;

public class Settings {
	
	protected Hashtable settings = new Hashtable();
	protected static int settingsMode = Context.MODE_PRIVATE;
	protected static String settingsName = "FrontFilter";
	private boolean isMute = false, mLiked;
	private int run_time = 0;
	private boolean rate_it = false, isSlice = true;
	public int cartoonSupportValue = Cartoon.CARTOON_SUP_VALUE;
	public int fishSupportValue = Fish.FISH_SUP_VALUE;
	public int photoSupportValue = Photo.PHOTO_SUP_VALUE;
	
	public boolean getLiked() {
		return mLiked;
	}
	public void setLiked(boolean isLiked) {
		this.mLiked = isLiked;
	}
	
	public int getRunTime(){
		return run_time;
	}
	public void setRuntime(int runTime){
		run_time = runTime;
	}
	public boolean getMute(){
		return isMute;
	}
	public void setMute(boolean b){
		isMute = b;
	}
	public boolean getSlice(){
		return isSlice;
	}
	public void setSlice(boolean b){
		isSlice = b;
	}	
	public boolean getRate(){
		return rate_it;
	}
	public void setRate(boolean b){
		rate_it = b;
	}
	/**
	 * The type is compared against the three filter IDs, and any other type is ignored without
	 * error.
	 */
	public void setSupportValue(int type, int value) {
		if (type == Filters.ID_CARTOON) {
			cartoonSupportValue = value;
		} else if (type == Filters.ID_FISH) {
			fishSupportValue = value;
		} else if (type == Filters.ID_PHOTO) {
			photoSupportValue = value;
		}
	}
	/**
	 * Any type other than the three filter IDs gives -1, so callers must treat -1 as "no such
	 * filter" rather than as a value.
	 */
	public int getSupportValue(int type) {
		if (type == Filters.ID_CARTOON) {
			return cartoonSupportValue;
		} else if (type == Filters.ID_FISH) {
			return fishSupportValue;
		} else if (type == Filters.ID_PHOTO) {
			return photoSupportValue;
		}
		return -1;
	}
	/**
	 * A true maxOrMin picks the filter's upper bound and false picks the lower one, and the result
	 * is -1 for unknown types as in getSupportValue.
	 */
	public static int getSupportRange(int type, boolean maxOrMin) {
		if (type == Filters.ID_CARTOON) {
			return maxOrMin ? Cartoon.MAX : Cartoon.MIN;
		} else if (type == Filters.ID_FISH) {
			return maxOrMin ? Fish.MAX : Fish.MIN;
		} else if (type == Filters.ID_PHOTO) {
			return maxOrMin ? Photo.MAX : Photo.MIN;
		}
		return -1;
	}
	
	public void load(Context appContext) {
		SharedPreferences set = appContext.getSharedPreferences(settingsName,
				settingsMode);
		// A missing key falls back to its default: slice starts on (1), the other flags start off,
		// and each support value uses its filter's constant.
		isMute = (set.getInt("mute", 0) != 0);
		isSlice = (set.getInt("slice", 1) != 0);
		run_time = set.getInt("run_time", 0);
		rate_it = (set.getInt("rate_it", 0) != 0);
		mLiked = (set.getInt("liked", 0) != 0);
		cartoonSupportValue = set.getInt("car_support_value", Cartoon.CARTOON_SUP_VALUE);
		fishSupportValue = set.getInt("fish_support_value", Fish.FISH_SUP_VALUE);
		photoSupportValue = set.getInt("photo_support_value", Photo.PHOTO_SUP_VALUE);
		return;
	}
	public void save(Context appContext) {
		SharedPreferences set = appContext.getSharedPreferences(settingsName,
				settingsMode);
		SharedPreferences.Editor valEditor = set.edit(); // 儲存設定變數
		// Clearing first removes every key in the file, so any key not rewritten below is lost
		// after a save.
		valEditor.clear();
		valEditor.putInt("mute", isMute ? 1 : 0);
		valEditor.putInt("slice", isSlice ? 1 : 0);
		valEditor.putInt("run_time", run_time);
		valEditor.putInt("rate_it", rate_it ? 1 : 0);
		valEditor.putInt("liked", mLiked ? 1 : 0);
		valEditor.putInt("car_support_value", cartoonSupportValue);
		valEditor.putInt("fish_support_value", fishSupportValue);
		valEditor.putInt("photo_support_value", photoSupportValue);
		// commit writes synchronously and returns whether it succeeded, and that result is ignored
		// here.
		valEditor.commit();
		return;
	}
}
