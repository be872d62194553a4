/*
 * Shares one image file to the user's Facebook photos. onCreate takes the file path from the
 * "target" extra, and the publish button runs doLogin. The authorization callback onComplete
 * stores the token and posts MSG_UPLOAD_BEGIN, which leads to upload posting the bytes to
 * me/photos. Request and logout callbacks do no UI work themselves; they post message codes to
 * mHandler, whose MainHandler closes progress dialogs and shows toasts. Progress dialogs are
 * managed by integer id through showDialog and removeDialog, with onCreateDialog building each
 * one. The token and its expiry live in the activity's private preferences, which doLogout clears.
 */
package com.selnevel.nicecamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FbDialog;
import com.facebook.android.Util;
import com.selnevel.camera.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

public class FacebookService extends NotifyActivity implements com.facebook.android.Facebook.DialogListener{
	
		/**
		 * Runs each step on the thread that created mHandler, so callbacks from
		 * AsyncFacebookRunner report through messages instead of touching views directly. Every
		 * branch except MSG_UPLOAD_DONE checks mRunning itself; onUploadDone makes the same check
		 * inside.
		 */
		private class MainHandler extends Handler{
			public void handleMessage(Message msg) {	
				switch(msg.what) 
				{
					case MSG_UPLOAD_BEGIN:
					{
						// Login has finished, so the login dialog (id 0) and the spinner (id 1)
						// are removed before upload shows the upload dialog (id 2).
						if (mRunning) {
							stopProcess(0);
							stopProcess(1);
							upload();	
						}
					}
					break;
					case MSG_UPLOAD_DONE:
					{
						onUploadDone();
					}
					break;	
					case MSG_UPLOAD_ERROR:
					{
						if (mRunning) {
							stopProcess(2);
							// The error text was built by doError and travels in the message
							// bundle under "error".
							Bundle data = msg.getData();
							String str = data.getString("error");
							makeToast(str);
						}
					}
					break;
					case MSG_LOGIN_ERROR:
					{
						if (mRunning) {
							stopProcess(0);
							stopProcess(1);				
							Bundle data = msg.getData();
							String str = data.getString("error");
							makeToast(str);
						}
					}
					break;		
					case MSG_LOGOUT_DONE:
					{
						if (mRunning) {
							stopProcess(3);
						}
					}
					break;						
				}
			}
		}		
	
		/**
		 * Created as a field initializer, so it binds to the looper of the thread that constructs
		 * the activity.
		 */
		private final Handler mHandler = new MainHandler();		
		/**
		 * Message codes for MainHandler; the switch only needs them to be distinct.
		 */
		private static final int MSG_UPLOAD_BEGIN = 49;
		private static final int MSG_UPLOAD_DONE = 50;
		private static final int MSG_UPLOAD_ERROR = 51;
		private static final int MSG_LOGIN_ERROR = 52;
		private static final int MSG_LOGOUT_DONE = 53;

		/**
		 * Set in onCreate and cleared in onDestroy. startProcess and stopProcess do nothing while
		 * it is false, so late callbacks cannot show or remove dialogs on a destroyed activity.
		 */
		private boolean mRunning;
		/**
		 * Path of the image to upload, taken from the "target" extra; it stays null when the
		 * intent has no extras.
		 */
		private String fileName;
		/**
		 * URL and listener held by startFbDialog until onCreateDialog builds the dialog with id 0.
		 */
		private String mTmpUrl;
		private com.facebook.android.Facebook.DialogListener mTmpListener;
		
		private void makeToast(String text)
		{
			showNotify(text);
		}

		private void makeToast(String text, int len)
		{
			showNotify(text,len);
		}
		
		private void makeToast(int text)
		{
			makeToast(getResources().getString(text));
		}

		private void makeToast(int text, int len)
		{
			makeToast(getResources().getString(text), len);
		}
		
		private void onUploadDone()
		{
			if (mRunning) {
				stopProcess(2);
				makeToast(R.string.uploaddone,5000);				
			}
		}
		
		/**
		 * Besides closing the upload dialog, records the liked flag in Settings, so the follow
		 * checkbox starts unchecked on the next onCreate.
		 */
		private void onCommentDone()
		{
			stopProcess(2);
			makeToast(R.string.uploaddone);	
			Settings set = new Settings();
			set.load(FacebookService.this);
			set.setLiked(true);
			set.save(FacebookService.this);			
		}
		
		private void onCommentError()
		{
			stopProcess(2);
			makeToast(R.string.uploaddone);				
		}
		
		private void addComment()
		{
			
		}
				
		private void upload() 
		{
			// An upload follows a login, so the unbind button is shown even if onCreate hid it for
			// lack of a stored token.
			if (findViewById(R.id.buttonUnbind).getVisibility() != View.VISIBLE) {
				findViewById(R.id.buttonUnbind).setVisibility(View.VISIBLE);
			}
			
	    	bStartUpload = true;
			// Removing id 2 before showing it makes showDialog build a fresh dialog through
			// onCreateDialog instead of reusing a cached one.
			stopProcess(2);			
			startProcess(2);
			
	    	File file = new File(fileName);
	    	// The buffer is sized from the file length; a missing file has length 0, and opening
	    	// it then fails into doError.
	    	byte[] data = new byte[(int)file.length()];

			try {
				FileInputStream in = new FileInputStream(file);
				in.read(data);
				in.close();
			} catch (Exception e) {
				doError(e.getMessage());
				return;
			}
			
			// Falls back to a fixed caption when the message field is empty.
			String msg = "PaintingCamera";
			EditText et = (EditText)findViewById(R.id.sharemessage);
			CharSequence s = et.getText();
			if (s != null) {
				if (s.length() > 0) {
					msg = s.toString();
				}
			}
			
			Bundle params = new Bundle(); 
			params.putString("message", msg);
			params.putByteArray("picture",data);
			// Every outcome ends in doOk or doError, so MainHandler closes the upload dialog
			// whichever path the request takes.
			AsyncFacebookRunner.RequestListener listener = new AsyncFacebookRunner.RequestListener(){
				@Override
				public void onComplete(String response, Object state) {
					try {
						// The reply is parsed only to detect failure; a response that
						// Util.parseJson rejects goes to doError.
						Util.parseJson(response);
						doOk();
						
					}catch(Exception e){
						doError(e.getMessage());
					}
				}
				@Override
				public void onIOException(IOException e, Object state) {
					e.printStackTrace(System.out);
					if (e instanceof UnknownHostException) 
					{
						// The "UnknownHost:" prefix marks an unreachable server in the toast text.
						doError("UnknownHost:"+e.getMessage());						
					}
					else
					{
						doError(e.getMessage());
					}
					
				}
				@Override
				public void onFileNotFoundException(
						FileNotFoundException e, Object state) {
					e.printStackTrace(System.out);
					doError(e.getMessage());					
				}
				@Override
				public void onMalformedURLException(
						MalformedURLException e, Object state) {
					e.printStackTrace(System.out);
					doError(e.getMessage());					
				}
				@Override
				public void onFacebookError(FacebookError e, Object state) {
					doError(e.getMessage());
					e.printStackTrace(System.out);
				}};
			
			mAsyncRunner.request("me/photos", params, "POST", listener, null);
		}
		
		private void doOk(){
			mHandler.sendEmptyMessage(MSG_UPLOAD_DONE);
		}
		
		/**
		 * Builds the toast text as the uploaderror string, plus ":" and the detail when one is
		 * given; a detail of "timeout" gives "<uploaderror>:timeout". It can run on the request
		 * thread, so the text reaches MainHandler inside a message.
		 */
		private void doError(String des){
			Bundle data = new Bundle();
			String error = getResources().getString(R.string.uploaderror);
			if (des != null) {
				error += ":"+des;
			}			
			data.putString("error", error);
			Message msg = Message.obtain();
			msg.setData(data);
			msg.what = MSG_UPLOAD_ERROR;			
			mHandler.sendMessage(msg);
			bStartUpload = false;
		}
		
		/**
		 * Authorization succeeded. The token and expiry are saved so doLogin can restore them next
		 * time, and the upload starts through MSG_UPLOAD_BEGIN on the handler thread.
		 */
		@Override
		public void onComplete(Bundle values) {
			mPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("access_token", facebook.getAccessToken());
            editor.putLong("access_expires", facebook.getAccessExpires());
            editor.commit();     
			mHandler.sendEmptyMessage(MSG_UPLOAD_BEGIN);
		}
		
		/**
		 * Login failures use the loginerror string and MSG_LOGIN_ERROR, which removes the login
		 * and spinner dialogs rather than the upload dialog.
		 */
		@Override
		public void onFacebookError(FacebookError e) {
			Bundle data = new Bundle();
			String error = getResources().getString(R.string.loginerror);
			if (e.getMessage() != null) {
				error += ":"+e.getMessage();
			}
			data.putString("error", error);
			Message msg = Message.obtain();
			msg.setData(data);
			msg.what = MSG_LOGIN_ERROR;			
			mHandler.sendMessage(msg);
		}

		@Override
		public void onResume() {
		    super.onResume();
		    // Asks the SDK to extend the current token if it needs it; the null listener means no
		    // result comes back here.
		    facebook.extendAccessTokenIfNeeded(this, null);
		}
		
		@Override
		public void onError(DialogError e) {
			Bundle data = new Bundle();
			String error = getResources().getString(R.string.loginerror);
			if (e.getMessage() != null) {
				error += ":"+e.getMessage();
			}			
			data.putString("error", error);
			Message msg = Message.obtain();
			msg.setData(data);
			msg.what = MSG_LOGIN_ERROR;			
			mHandler.sendMessage(msg);
		}

		@Override
		public void onCancel() {
			
		}
		
	    private Activity mActivity;
	    private AsyncFacebookRunner mAsyncRunner;
	    private Facebook facebook;
	    private SharedPreferences mPrefs;
	    private static String APPID = "YOUR_FACEBOOK_APP_ID";
	    
	   @Override
	    public void onDestroy() {
		   mRunning = false;
		   super.onDestroy();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.setup);		
			mRunning = true;
			
	        Bundle extras = getIntent().getExtras();
	        if (extras != null){
	        	fileName = getIntent().getExtras().getString("target");
	        	fileName = new String(fileName);
	        }

	        mActivity = this;
	        facebook = new Facebook(APPID);
	        mAsyncRunner = new AsyncFacebookRunner(facebook);
			
	        mPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            String access_token = mPrefs.getString("access_token", null);	        
	         // Without a stored token there is nothing to unbind, so the button is hidden.
	         if (access_token == null) {
	        	 findViewById(R.id.buttonUnbind).setVisibility(View.GONE);
	         }
	         
	         CheckBox cb = ((CheckBox)findViewById(R.id.followUs));
	         Settings set = new Settings();
	         set.load(this);
	         // The follow box starts checked only when Settings has not recorded a like.
	         cb.setChecked(set.getLiked() ? false:true);
	         
	      	Button btn = (Button)findViewById(R.id.buttonPublish);
	    	btn.setOnClickListener(new OnClickListener() {		
	    		public void onClick(View v) {
	    			doLogin();
	    		}	    		
	    	});	    	
	    	
			findViewById(R.id.buttonUnbind).setOnClickListener(new OnClickListener() {		
				public void onClick(View v) {
					doLogout();
				}	    		
			});
		}
  
	    /**
	     * Clears every key in the activity's preferences, not only the token. It then shows dialog
	     * 3 until the SDK reports logout through MSG_LOGOUT_DONE.
	     */
	    public void doLogout(){
            mPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.clear();
            editor.commit();     
            findViewById(R.id.buttonUnbind).setVisibility(View.GONE);
	        
			if (findViewById(R.id.buttonUnbind).getVisibility() != View.GONE) {
				findViewById(R.id.buttonUnbind).setVisibility(View.GONE);
			}
				        
			stopProcess(3);
			startProcess(3);
	    	mAsyncRunner.logout(this, new AsyncFacebookRunner.LogoutListener() {
				public void onLogoutComplete() {
					mHandler.sendEmptyMessage(MSG_LOGOUT_DONE);
				}				
			});
	    	
		}

	    /**
	     * Loads any saved token and expiry into the SDK so authorize starts from the stored
	     * session. An expiry of 0 means none was stored and is not applied.
	     */
	    public void doLogin(){            
	        mPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
	        String access_token = mPrefs.getString("access_token", null);
	        long expires = mPrefs.getLong("access_expires", 0);
	        if(access_token != null) {
	            facebook.setAccessToken(access_token);
	        }
	        if(expires != 0) {
	            facebook.setAccessExpires(expires);
	        }
	        
	        facebook.authorize(getActivity(), new String[] {"publish_stream", "offline_access"}, this);            
	    }

	    /**
	     * The login result arrives through this activity's result, so it must be forwarded to
	     * authorizeCallback for the DialogListener methods to run.
	     */
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        if (facebook != null) {
	            facebook.authorizeCallback(requestCode, resultCode, data);
	        }
	    }
	    
	    public Activity getActivity()
	    {
	    	return mActivity;
	    }
	    
		/**
		 * Builds dialogs by id: 0 is the Facebook web dialog from startFbDialog's URL and
		 * listener, and 1 is a plain waiting spinner. 2 is the upload progress, and 3 the logout
		 * progress; cancelling either stops the runner. Any other id returns null.
		 */
		public Dialog onCreateDialog(int id){
			Dialog dlg = null;
			if (id == 0) {
				dlg = new FbDialog(this, mTmpUrl, mTmpListener);
			}
			else if (id == 1) {
				dlg = NProgressDialog.show(this, getResources().getString(R.string.waiting), true);
			}			
			else if (id == 2) {
		    	dlg = NProgressDialog.show(this, getResources().getString(R.string.uploading), new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						mAsyncRunner.stop();			
						bStartUpload = false;
					}
				}, true); 
			}
			else if (id == 3){
		    	dlg = NProgressDialog.show(this, getResources().getString(R.string.waiting), new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						mAsyncRunner.stop();			
					}
				}, true); 
			}
			return dlg;
		}
		
    	/**
    	 * Routes the bundle variant to the one-argument builder so both dialog callbacks produce
    	 * the same dialogs.
    	 */
    	@Override
    	public Dialog onCreateDialog(int id, Bundle args) {
    		return onCreateDialog(id);
    	}
        
    	/**
    	 * Shows dialog 0 built from the stored URL and listener, or only stores them once the
    	 * activity is destroyed.
    	 */
    	public void startFbDialog(String url, com.facebook.android.Facebook.DialogListener listener){
    		mTmpUrl = url;
    		mTmpListener = listener;
    		if (mRunning) {
    			startProcess(0);
    		}
    	}
    	
    	public void stopFbDialog(){
    		if (mRunning) {
    			stopProcess(0);
    		}
    	}
    	
    	private void startProcess(int id){
    		if (mRunning) {
    			showDialog(id);
    		}
    	}
    	
    	/**
    	 * Any exception from removeDialog is swallowed, so callers remove ids without checking
    	 * whether they are shown.
    	 */
    	private void stopProcess(int id){
    		if (mRunning) {
    			try {
					removeDialog(id);
				} catch (Exception e) {
					
				}
    		}
    	}

		public void startSpin(){
			startProcess(1);
		}
		
		public void stopSpin(){
			stopProcess(1);
		}		
		
		private boolean bStartUpload;
}
