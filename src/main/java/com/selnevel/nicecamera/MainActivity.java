/*
 * Hosts one embedded child screen at a time, either a camera screen or an image editor, inside the
 * container layout, and shows a banner ad beneath it. The static launchers put a "type" extra
 * (plus a filter id or an image URI) into the intent, and onCreate reads it to pick the child. The
 * activity also owns the CameraView: it forwards that view's callbacks to the one registered
 * Listener and exposes thin wrappers that drive the camera. createCamera must run before the other
 * camera wrappers, and destroyCamera leaves them unusable.
 */
package com.selnevel.nicecamera;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selnevel.camera.CameraView;
import com.selnevel.camera.MagicCameraActivity;
import com.selnevel.camera.ParamSize;

import java.util.ArrayList;

/**
 * Acts as the CameraView's listener itself, so that camera events can be relayed to whichever
 * Listener is set at the moment.
 */
public class MainActivity extends ActivityGroup implements CameraView.CameraListener{

	private AdView adView;
	private LinearLayout container;
	private LinearLayout mLayout;
	private CameraView mCameraView;
	/**
	 * Stays null until setListener is called; while it is null, every camera callback below is
	 * dropped.
	 */
	private Listener mListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maincontainer);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		container = (LinearLayout)findViewById(R.id.containerbody);
        mCameraView = (CameraView)findViewById(R.id.SurfaceView);
        mLayout = (LinearLayout) findViewById(R.id.mainid);
        // A result of 0 means the filters failed to load, so an error is shown and no child or ad
        // is ever created.
        int r = CameraApplication.getApp(this).initFiltersC();
        if(r==0){
        	Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
        	finish();
        }else{
        	// The extras must carry "type". "camera" starts the camera with the "fid" extra, and
        	// any other value is treated as the gallery path, which uses the intent's data URI.
        	Bundle bundle = getIntent().getExtras();
        	if(bundle.getString("type").equals("camera"))
        		startCameraInner(bundle.getInt("fid"));
        	else
        		startGalleryInner(getIntent().getData());
        	request();
        }
    }
	
	
	/**
	 * The banner goes into mLayout rather than container, so swapping the hosted child clears only
	 * container and leaves the ad in place.
	 */
	private void request(){
		
		String market = getResources().getString(R.string.market);
		String ids;
		
		// the ad unit depends on the market the build is published to
		if(market!=null && market.equals("samsung"))
			ids="ADMOB_PUBLISHER_ID_SAMSUNG";
		else
			ids="ADMOB_PUBLISHER_ID";
		adView = new AdView(this, AdSize.BANNER, ids);
		mLayout.addView(adView);
		AdRequest req = new AdRequest();
		adView.loadAd(req);
	}
	
	/**
	 * forResult chooses between a plain launch and one that reports back under REQ_OPEN_PROCESS;
	 * the camera launcher below works the same way.
	 */
	public static void startGalleryFromMain(Activity act,Uri uri,boolean forResult){
		Intent intent = new Intent();
    	intent.setClass(act,MainActivity.class);
    	intent.setData(uri);
    	Bundle bundle = new Bundle();
    	bundle.putString("type", "gallery");
    	intent.putExtras(bundle);
    	// REQ_OPEN_PROCESS is used for both the gallery and camera launches.
    	if(!forResult)
    		act.startActivity(intent);
    	else
    		act.startActivityForResult(intent,STNiceActivity.REQ_OPEN_PROCESS);
	}
	
	public static void startCameraFromMain(Activity act,int fid,boolean forResult){
		Intent intent = new Intent();
    	Bundle bundle = new Bundle();
    	bundle.putInt("fid",fid);
    	bundle.putString("type", "camera");
    	intent.putExtras(bundle);
    	intent.setClass(act,MainActivity.class);
    	if(!forResult)
    		act.startActivity(intent);
    	else
    		act.startActivityForResult(intent,STNiceActivity.REQ_OPEN_PROCESS);
	}
	
	/**
	 * The given activity must be a child hosted by a MainActivity. Otherwise the cast throws a
	 * ClassCastException, or getParent's null causes a NullPointerException.
	 */
	public static void startGalleryFromCamera(Activity act,String path,int filterPos,int supportValue,boolean hasSupport,int aMin,int aMax){
		MainActivity parent = (MainActivity) act.getParent();
		parent.startGalleryFromCamera(path,filterPos,supportValue,hasSupport,aMin,aMax);
	}
	/**
	 * Type 0 tells the editor it gets a file path together with the camera's filter position and
	 * support range; startGalleryInner sends type 1 with a URI instead.
	 */
	private void startGalleryFromCamera(String path,int filterPos,int supportValue,boolean hasSupport,int aMin,int aMax){
		// Removing both the views and the local activities first keeps exactly one child alive
		// inside the container.
		container.removeAllViews();
		getLocalActivityManager().removeAllActivities();
		Intent intent = new Intent();
    	intent.setClass(this,ImageViewEditor.class);
    	Bundle bundle = new Bundle();
    	bundle.putString("path", path);
    	bundle.putInt("type", 0);
    	bundle.putInt("filterPos", filterPos);
    	bundle.putInt("supportValue", supportValue);
    	bundle.putBoolean("hasSupport", hasSupport);
    	bundle.putInt("supportMax", aMax);
    	bundle.putInt("supportMin", aMin);
    	intent.putExtras(bundle);
    	// Both editor launches use the id "Module2", and CLEAR_TOP is added so the local manager
    	// starts the child fresh.
    	container.addView(getLocalActivityManager().startActivity("Module2",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
	}
	
	private void startCameraInner(int fid){
		container.removeAllViews();
		getLocalActivityManager().removeAllActivities();
		Intent intent = new Intent();
    	intent.setClass(this, MagicCameraActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putInt("fid",fid);
    	intent.putExtras(bundle);
    	container.addView(getLocalActivityManager().startActivity("Module1",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
	}
	private void startGalleryInner(Uri uri){
		container.removeAllViews();
		getLocalActivityManager().removeAllActivities();
		Intent intent = new Intent();
    	intent.setClass(this, ImageViewEditor.class);
    	intent.setData(uri);
    	Bundle bundle = new Bundle();
    	bundle.putInt("type", 1);
    	intent.putExtras(bundle);
    	container.addView(getLocalActivityManager().startActivity("Module2",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
	}
	
	@Override
	public void onStartCamera(){
		
	}
	@Override
	public void onStopCamera(){
		
	}
	
	private void goGallery(){
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	protected void onResume(){
		super.onResume();
	}
	/**
	 * The ad view is detached and destroyed before the child views are cleared and super runs.
	 */
	@Override
	protected void onDestroy(){
		mLayout.removeAllViews();
		if(adView!=null){
			adView.destroy();
			adView=null;
		}
		container.removeAllViews();
		container=null;
    	super.onDestroy();
    }
	@Override
	public void onPreviewSize(int previewWidth, int previewHeight,int oriention,boolean backCamera) {
		if(mListener!=null)
			mListener.onPreviewSize(previewWidth, previewHeight, oriention, backCamera);
	}

	@Override
	public void publishPreviewSizesToSettingBar(ArrayList<ParamSize> previewArray) {
		if(mListener!=null)
			mListener.publishPreviewSizesToSettingBar(previewArray);
	}
	

	@Override
	public void readyTakePicture() {
		if(mListener!=null)
			mListener.readyTakePicture();
	} 
	@Override
	public void updateData(byte[] data) {
		if(mListener!=null)
			mListener.updateData(data);
	}
	/**
	 * This and the camera wrappers below delegate directly to mCameraView. After destroyCamera
	 * sets it to null, any further call throws a NullPointerException.
	 */
	public Camera getCamera() {
		return mCameraView.getCamera();
	}
	
	public void createCamera(){
		// Registers this activity as both the context and the callback target of the view.
		mCameraView.onCreate(this,this);
	}
	public void destroyCamera(){
		mCameraView.onDestroy();
		mCameraView=null;
	}
	public void switchCamera(){
		mCameraView.switchCamera();
	}
	public void resumeCamera(){
		mCameraView.onResume();
	}
	public void pauseCamera(){
		mCameraView.onPause();
	}
	public void stopPreview(){
		mCameraView.stopPreview();
	}
	public void startPreviewWithSize(int w,int h) throws Exception{
		mCameraView.startPreviewWithSize(w, h);
	}
	/**
	 * A Listener receives the same four callbacks that CameraView.CameraListener delivers to this
	 * activity.
	 */
	public interface Listener{
		public void onPreviewSize(int previewWidth, int previewHeight,int oriention,boolean backCamera);
		public void publishPreviewSizesToSettingBar(ArrayList<ParamSize> previewArray);
		public void readyTakePicture() ;
		public void updateData(byte[] data); 
	}
	/**
	 * Passing null stops forwarding, and a new listener replaces the old one.
	 */
	public synchronized void setListener(Listener l){
		mListener=l;
	}
	public void doFocus(boolean bShutter){
		mCameraView.doFocus(bShutter);
	}
	public void restartPreview(){
		mCameraView.restartPreview();
	}
}
