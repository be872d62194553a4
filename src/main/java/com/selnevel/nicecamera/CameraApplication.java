/*
 * An Application subclass whose static initializer loads the native MyFilter library before any
 * native method, such as initFiltersC, can run. On creation it copies two asset data files into
 * the package's data directory. getApp casts an Activity's or Service's application to this class,
 * which works only when this class is the declared application.
 */
package com.selnevel.nicecamera;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CameraApplication extends Application {
	public int status = 0;
	static{
		System.loadLibrary("MyFilter");
	}
	protected static int settingsMode = Context.MODE_PRIVATE;
	protected static String settingsName = "FrontNiceFilter";
	public static CameraApplication getApp(Activity act)
	{
		return (CameraApplication)act.getApplication();
	}
	public static CameraApplication getApp(Service act)
	{
		return (CameraApplication)act.getApplication();
	}
	@Override
	public void onCreate() 
	{	
		super.onCreate();		
		getAssetFile(this,"abcd.dat",
				new File("/data/data/com.selnevel.nicecamera/abcd.dat"));	
		getAssetFile(this,"qwer.dat",
				new File("/data/data/com.selnevel.nicecamera/qwer.dat"));	
	}
	// copies an asset to the given file unless it already exists
	private static void getAssetFile(Context context,String file,File des)
	{
		// Only existence is checked, so a file that already exists is never refreshed from the
		// asset.
		boolean exist = des.exists();
		try {
			if(!exist)
			{
				des.createNewFile();
				InputStream is = context.getAssets().open(file);
			     FileOutputStream  fos = new FileOutputStream(des);	
			     // Each read may fill less than the 256 KB buffer, so exactly len bytes are
			     // written per pass until read returns -1.
			     byte[] buf = new byte[256*1024];
			     int len = 0;
			     while((len=is.read(buf)) != -1)
			     {
			          fos.write(buf,0,len);
			     }
			     fos.close();
			     is.close();
			     buf = null;
			}
		} catch (IOException e) {
			// Deleting the partial file lets the next start retry the copy, since an existing file
			// would otherwise be skipped.
			des.delete();
		}
	    
	}
	public native int initFiltersC();
	
}
