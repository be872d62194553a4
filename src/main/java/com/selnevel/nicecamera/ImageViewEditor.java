/*
 * Shows a picture through ScopeView with one filter applied and lets the user set that filter's
 * strength on SupportView. The user can then rotate, save to the gallery, share, or go back to the
 * camera. With type 1 the picture is a content URI opened with the cartoon filter; otherwise a
 * file path, filter and value come from the intent extras. The image is loaded in onResume and
 * released in onPause. The flags saved and save_shared let repeated save or share taps reuse the
 * last written file, and any filter or value change clears them. Static helpers find an image's
 * rotation from MediaStore or EXIF.
 */
package com.selnevel.nicecamera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.selnevel.camera.Cartoon;
import com.selnevel.camera.Filters;
import com.selnevel.camera.Settings;
import com.selnevel.camera.SupportView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageViewEditor extends Activity implements SupportView.Listener, ScopeView.FilterChangeListener{
	
	private ScopeView scopeView ;
	private SupportView supportView;
	private Uri url;
	private String path;
	/**
	 * True while sharedPath holds a share copy written for the current filter state.
	 */
	private boolean save_shared = false;
	/**
	 * True once the current filter state has been written to the gallery file.
	 */
	private boolean saved = false;
	private String sharedPath;
	private boolean hasSupport = false;
	private int supportValue = 0;
	private int filterPos = 0;
	/**
	 * Id of the filter on screen; strength values are stored in Settings under it.
	 */
	private int curFid = 0;
	private Settings set;
	private boolean bShow;
	/**
	 * Strength range handed to supportView at the end of onCreate.
	 */
	private int mMax,mMin;
	/**
	 * 1 means the picture arrives as a URI in the intent data; any other value means a file path
	 * in the "path" extra.
	 */
	private int mType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.imageview);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        bShow = true;
        set = new Settings();
        set.load(this);
        // The launching intent must carry extras; without them getExtras returns null and this
        // line throws.
        mType = getIntent().getExtras().getInt("type");
        
        if (1 == mType) {
        	url = getIntent().getData();
        	filterPos = Filters.ID_CARTOON;
        	supportValue = set.getSupportValue(Filters.ID_CARTOON);
        	hasSupport = true;
        	mMax = Cartoon.MAX;
        	mMin = Cartoon.MIN;
        }
        else
        {
        	path = getIntent().getExtras().getString("path");
        	filterPos = getIntent().getExtras().getInt("filterPos");
            supportValue = getIntent().getExtras().getInt("supportValue");
            hasSupport = getIntent().getExtras().getBoolean("hasSupport");
            // getSupportRange returns the maximum when its flag is true and the minimum when
            // false.
            mMax = Settings.getSupportRange(filterPos, true);
        	mMin = Settings.getSupportRange(filterPos, false);
        }
        
	    scopeView = (ScopeView) findViewById(R.id.iv);
	    scopeView.setFilterChangeListener(this);
	    supportView = (SupportView) findViewById(R.id.support_view);
	    supportView.setRestrict(true);
	    supportView.setListener(this);
	    
		    findViewById(R.id.btn_open_camera).setOnClickListener(new OnClickListener(){
		
				@Override
				public void onClick(View v) {
					reopen();	
				}});
		    
	    findViewById(R.id.btn_rotate).setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				rotate();	
			}});

	    findViewById(R.id.btn_save).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				doSave();	
			}});
	    
	    findViewById(R.id.btn_share).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				doShare();
			}});
	    
	    // Every touch on the panel is fed to supportView with its y position and whether the
	    // finger lifted. Returning true consumes the gesture, so move events keep arriving.
	    findViewById(R.id.support_panel_id).setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int y = (int) event.getY();
				int action = event.getAction() & MotionEvent.ACTION_MASK; 
		        boolean up = (action == MotionEvent.ACTION_UP);
		        updateScale(y, up);
				return true;
			}});
	    
	    // onFilterChanged loads the stored value for the filter. The block below then sets the
	    // range and value chosen in the branches above, so this order lets the launch value win.
	    onFilterChanged(hasSupport, filterPos);
	    
	    if (hasSupport) {
        	supportView.setRange(mMin, mMax);
        	supportView.setValue(supportValue);
        }
	}

	public void updateScale(int y, boolean up)
	{
		if (!isFinishing() && supportView != null) {
			supportView.onUpdate(y, up);			
		}
	}

	/**
	 * Returns null when no mail or bluetooth app handles ACTION_SEND for image/jpeg. The first mail
	 * or bluetooth target becomes the chooser's main intent and the rest are extra entries.
	 */
	private Intent createShareIntent(File file, String shareText)
	{
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Painting Camera");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		shareIntent.setType("image/jpeg");
		// Lists every activity that accepts an image/jpeg send; each is kept or dropped below by
		// package or class name.
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent,PackageManager.MATCH_DEFAULT_ONLY); 
		if (!resInfo.isEmpty())
		{ 
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			for (ResolveInfo resolveInfo : resInfo) 
			{ 
				Intent targeted = new Intent(android.content.Intent.ACTION_SEND);
				targeted.setType("image/jpeg");
			    targeted.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			    targeted.putExtra(Intent.EXTRA_SUBJECT, "Painting Camera");
			    targeted.putExtra(Intent.EXTRA_TEXT, shareText);
				 
				 // only mail and bluetooth targets are offered; Facebook is added below
				 ActivityInfo activityInfo = resolveInfo.activityInfo; 
				 // With three matching targets A, B and C, A becomes the chooser's main intent,
				 // and B, C and the Facebook entry are listed as extra choices.
				 if (activityInfo.packageName.contains(".gm") || 
						 activityInfo.packageName.contains(".mail") || 
						 activityInfo.packageName.contains("bluetooth") ||
						 activityInfo.name.contains("bluetooth")) 
						{ 
							 targeted.setPackage(activityInfo.packageName); 
							 targetedShareIntents.add(targeted); 
						} 
			}
			if (targetedShareIntents.isEmpty()) {
				return null;
			}
			// Removing the first target keeps it from appearing twice, once as the main intent and
			// once among the extras.
			Intent chooser = Intent.createChooser(targetedShareIntents.remove(0), "Painting Camera");
			if(chooser == null) {
				return null;
			}
			
			// FacebookService reads the image path from the "target" extra.
			Intent facebookIntent = new Intent(ImageViewEditor.this, FacebookService.class);
		 	Bundle bundle = new Bundle();
		 	bundle.putString("target",  file.getAbsolutePath());
		 	facebookIntent.putExtras(bundle);    		 	
		 	LabeledIntent labeledIntent = new LabeledIntent(facebookIntent, getPackageName(), "Facebook", R.drawable.facebook_share);		            				
		 	targetedShareIntents.add(labeledIntent);
		 	
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {})); 
			return chooser;
		}
		return null;
	}
	
	private void doShare() {
		if (!doSaveShare()) {
			Toast.makeText(this, R.string.save_share_error, Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (sharedPath != null) {
				// The share text is the toast string followed by the bracketed package name.
				String shareText = getResources().getString(R.string.toast)+"[com.selnevel.nicecamera]";			
				File file = new File(sharedPath);
				Intent it = createShareIntent(file, shareText);
				if (it != null) {
					startActivity(it);
				}
			}
		}
	}

	/**
	 * The share file is written once per filter state and reused until onFilterChanged or onChange
	 * clears save_shared.
	 */
	private boolean doSaveShare(){
		boolean ret = false;
		if (save_shared && sharedPath != null) {
			ret = true;
		}else{
			ret = false;
			// A null share file leaves ret false, so doShare shows the save_share_error toast.
			File anotherFile = Utils.getInnerFileShare();
			if (anotherFile != null)
				ret = scopeView.save(anotherFile);
			
			if(ret)
			{
				save_shared = true;
				sharedPath = anotherFile.toString();
			}
		}
		return ret;
	}
	
	/**
	 * Once saved, this returns true without writing again until the filter or its value changes.
	 */
	private boolean doSave(){
		boolean ret = true;
		if (!saved) {
			ret = false;
			boolean isNew = false;
			// Whether the file existed before writing decides the MediaStore step. A new file gets
			// an inserted row; an existing path updates the row whose _data column matches, so
			// saving over one path does not add rows.
			File anotherFile = Utils.getAnotherFile();
			if(anotherFile != null)
			{
				if (anotherFile.exists()) {
					isNew = false;
				}else{
					isNew = true;
				}
				ret = scopeView.save(anotherFile);
			}
			
			if(ret)
			{
				// The gallery row records the size of the file just written, stored as an int.
				int len = (int) anotherFile.length();

			    if (isNew) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.ImageColumns.DATA, anotherFile.toString());
					values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "cartoon");
					values.put(MediaStore.Images.ImageColumns.SIZE, len);
					values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,"paintcamera");
					values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
					ContentResolver resolver = getContentResolver();
					Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					resolver.insert(uri, values);
				}
				else
				{
					Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.ImageColumns.DATA, anotherFile.toString());
					values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "cartoon");
					values.put(MediaStore.Images.ImageColumns.SIZE, len);
					values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,"paintcamera");
					values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
					ContentResolver resolver = getContentResolver();
					resolver.update(uri, values, "_data=?", new String[] { anotherFile.toString() });
				}
			}
			
			if (!ret) {
				Toast.makeText(this, R.string.saveerror, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, R.string.saveok, Toast.LENGTH_SHORT).show();
				saved = true;
			}
		}
		return ret;
	}
	
	private void rotate(){
		scopeView.rotate();
	}
	
	private void reopen()
	{
			// Clears the source, releases the image in scopeView, starts the camera with the
			// current filter id and closes this editor.
			url = null;
			path = null;
			scopeView.setImageUrl(this, null, hasSupport, supportValue, filterPos);
			MainActivity.startCameraFromMain(this, curFid, false);
			finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void openFile(){
	    // bShow lets the slice animation run at most once per activity instance, and only when
	    // Settings enables it, even though onResume reloads the image each time.
	    if (1 == mType) {
		    if (!scopeView.setImageUrl(this, url, hasSupport, supportValue, filterPos)) {
		    	Toast.makeText(this, R.string.cantopengallery, Toast.LENGTH_SHORT).show();
		    }
		    else
		    {
		    	if (set.getSlice() && bShow) {
		    		bShow = false;
		    		scopeView.startAnim();
				}
		    }
	    }
	    else
	    {
	    	scopeView.setImagePath(path, hasSupport, supportValue, filterPos);
	    	if (set.getSlice() && bShow) {
	    		bShow = false;
				scopeView.startAnim();
			}
	    }
	}
	
	@Override  
    public void onPause() {  
		// Passing a null URL releases the loaded image while paused; onResume loads it again
		// through openFile.
		scopeView.setImageUrl(this, null, hasSupport, supportValue, filterPos);
		super.onPause();
	}  
  
    @Override  
    public void onResume() {  
        super.onResume();  
        openFile();
    }

    @Override
	public void onDestroy() {
		scopeView.doDestroy();
		supportView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Reads the ORIENTATION column for the URI. If anything throws, including a null cursor or a
	 * missing column, it falls back to the EXIF tag of the file path from getUriPath. A query that
	 * succeeds with no rows gives 0 without the fallback.
	 */
	public static int getRealPathOrientation(ContentResolver cr, Uri contentUri) {
		int ret = 0;
		Cursor cursor = null;
		boolean error = false;
		try {
			String[] proj = { MediaStore.Images.ImageColumns.ORIENTATION };
			cursor = cr.query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
			if (cursor.moveToFirst()) {  
				ret = cursor.getInt(column_index);
			}
		} catch (Throwable e) {
			error = true;
		}
		// The cursor is closed whether or not the query succeeded, before any fallback runs.
		if (cursor != null){
			try {
				cursor.close();				
			} catch (Exception e2) {
			}
		}
		
		if (error) {
			ret = getExifOrientation(getUriPath(cr, contentUri));
		}
		
		return ret;
	}

	/**
	 * Returns the DATA column of the first row, or null when the query throws, returns no cursor,
	 * lacks the column or has no rows.
	 */
	public static String getUriPath(ContentResolver cr, Uri contentUri) {
		String ret = null;
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = cr.query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {  
				ret = cursor.getString(column_index);
			}
		} catch (Throwable e) {

		}
		if(cursor != null){
			try {
				cursor.close();
			} catch (Exception e2) {
			}
		}
		return ret;
	}

	/**
	 * Converts the EXIF orientation tag to degrees: 90, 180 or 270 for the matching rotate values.
	 * A null path, an unreadable file, a missing tag or any other value, such as a flip, gives 0.
	 */
	public static int getExifOrientation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;
		if (filepath != null) {
			try {
				exif = new ExifInterface(filepath);
			} catch (Throwable ex) {
				exif = null;
			}
		}
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch(orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
				}
			}
		}

		return degree;
	}
	
	@Override
	public void onChange(int value) {
		if (!isFinishing() && scopeView != null) {
			saved = false;
			save_shared = false;
			set.setSupportValue(curFid, value);
			set.save(this);
			scopeView.onChange(value);
		}
	}

	@Override
	public void onFilterChanged(boolean support, int id) {
		saved = false;
		save_shared = false;
		curFid = id;
		
		if (support) {
			supportView.setRange(Settings.getSupportRange(curFid, false), Settings.getSupportRange(curFid,true));
			supportView.setValue(set.getSupportValue(curFid));
			findViewById(R.id.imageview_panel).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.imageview_panel).setVisibility(View.GONE);
		}
	}
}
