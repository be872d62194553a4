/*
 * Camera screen hosted inside a MainActivity parent, which owns the camera device. This activity
 * passes its lifecycle on to that parent and to the Preview view, and gets preview sizes and
 * frames back through the MainActivity.Listener callbacks. The prev/next buttons step through
 * filters, and curFid tracks the filter shown; that filter decides whether the support slider is
 * visible and what range it has. Touches on the support panel drive the SupportView, whose
 * onChange reaches the Preview and is remembered so onDestroy can save it. The shutter button only
 * asks the parent to focus; the capture itself happens in readyTakePicture, which then opens the
 * gallery.
 */
package com.selnevel.camera;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.selnevel.nicecamera.MainActivity;
import com.selnevel.nicecamera.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MagicCameraActivity extends Activity implements       
        SupportView.Listener, MainActivity.Listener
{
    private PowerManager.WakeLock lock; 
    /**
     * Last list handed to publishPreviewSizesToSettingBar, kept after it is passed on to the
     * SettingBar.
     */
    private ArrayList previewArray;
    /**
     * Makes infoSuggest show its toast at most once per activity instance.
     */
    private boolean suggested=false;
    
    private int previewHeight=0;
    private int previewWidth=0;
       
    private ImageView mute,camera;
    private Preview preview;

    private Settings set;
    private SettingBar settingBar;
    private SupportView supportView;
    private SoundManager soundManager;
    
    /**
     * Range of the starting filter, read once in onCreate; goPrev and goNext read ranges from
     * Settings directly and leave these unchanged.
     */
    private int mMax,mMin;
    private int mLastSupportValue=-1;
    /**
     * Filter id that was current when mLastSupportValue was set, so onDestroy stores the value
     * under that filter even after the user has moved to another one.
     */
    private int mLastSupportFid=-1;
    private int fid;
    private ImageView goPrev,goNext;
    /**
     * Filter shown now; starts as the intent's fid and is replaced by preview.getSupportId() on
     * every prev/next step.
     */
    private int curFid=-1;
    
    @Override     
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        set=new Settings();
        set.load(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);      
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The launching intent must carry extras; if "fid" is absent, Bundle.getInt yields 0.
        fid=getIntent().getExtras().getInt("fid");
        curFid=fid;
        
        suggested=false;
        
        mMax=Settings.getSupportRange(curFid, true);
        mMin=Settings.getSupportRange(curFid, false);
           
        soundManager=SoundManager.getInstance();
        soundManager.open(this);
       
        preview = (Preview) findViewById(R.id.preview);
        settingBar=(SettingBar)findViewById(R.id.layout_setting_panel);
        camera=(ImageView)findViewById(R.id.take_picture);
       
      
        supportView=(SupportView)findViewById(R.id.support_view);
        mute=(ImageView)findViewById(R.id.id_mute); 
        
        mute.setOnClickListener(muteOcl);
        camera.setOnClickListener(cameraOcl);
        
        supportView.setRestrict(true);
        supportView.setListener(this);
        
        goPrev= (ImageView)findViewById(R.id.id_go_prev);
        goNext= (ImageView)findViewById(R.id.id_go_next);
        
        goPrev.setOnClickListener(new View.OnClickListener(){

            public void onClick(View arg0) {
                goPrev();
            }            
        });
        
        goNext.setOnClickListener(new View.OnClickListener(){

            public void onClick(View arg0) {
                goNext();
            }
            
        });

        findViewById(R.id.layout_switch).setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                switchCamera();
            }
        });
            
        // add touch event for support-value
        findViewById(R.id.support_panel_id).setOnTouchListener(new View.OnTouchListener(){

            public boolean onTouch(View v, MotionEvent event) {
                int y=(int) event.getY();
                // ACTION_MASK drops the pointer-index bits so an up event is recognised whichever
                // pointer lifted; isUpAction lets the SupportView tell a release from a drag.
                int action=MotionEvent.ACTION_MASK & event.getAction();
                boolean isUpAction=(action==MotionEvent.ACTION_UP);
                updateScale(y, isUpAction);
                // Returning true consumes the down event, which Android requires for the later
                // move and up events of the same gesture to arrive here.
                return true;
            }
        });
        settingBar.onCreate(this);   
        // The parent must be a MainActivity or the cast throws; the listener is registered before
        // createCamera so any callbacks it triggers already reach this activity.
        MainActivity mCtx=(MainActivity)getParent();
        mCtx.setListener(this);    
        mCtx.createCamera();
    }
   
    /**
     * Toggles the parent's camera, then restarts both sides: the camera is paused before the
     * preview and resumed before it, the same order used in onPause and onResume.
     */
    public void switchCamera()
    {
        MainActivity mCtx=(MainActivity)getParent();
        mCtx.switchCamera();
        mCtx.pauseCamera();
        preview.onPause();
        mCtx.resumeCamera();
        preview.onResume();
    }
    
    /**
     * Moves the preview one filter back and syncs the support panel: if the new filter has
     * support, the slider gets that filter's min..max from Settings and the preview's current
     * value, otherwise the panel is hidden; goNext does the same going forward.
     */
    private void goPrev()
    {
        if( isFinishing() || preview==null) return;
        preview.goPrev();
        curFid=preview.getSupportId();
        if( preview.hasSupport()){
            findViewById(R.id.support_panel).setVisibility(View.VISIBLE);
            ((SupportView)findViewById(R.id.support_view)).setRange(Settings.getSupportRange(curFid, false),
                    Settings.getSupportRange(curFid,true));
            ((SupportView)findViewById(R.id.support_view)).setValue(preview.getSupportValue());
        }else{
            findViewById(R.id.support_panel).setVisibility(View.INVISIBLE);
        }
    }
    
    private void goNext()
    {
        if( isFinishing() || preview==null) return;
        preview.goNext();
        curFid=preview.getSupportId();
        if( preview.hasSupport()){
            findViewById(R.id.support_panel).setVisibility(View.VISIBLE);
            ((SupportView)findViewById(R.id.support_view)).setRange(Settings.getSupportRange(curFid, false),
                    Settings.getSupportRange(curFid,true));
            ((SupportView)findViewById(R.id.support_view)).setValue(preview.getSupportValue());
        }else{
            findViewById(R.id.support_panel).setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * The support value is saved only if the slider moved, where -1 means untouched. It is stored
     * under the filter it was set for. The listener is cleared before destroyCamera so no
     * callback reaches this activity during teardown.
     */
    @Override
    protected void onDestroy() {
        
        if( mLastSupportValue!=-1) {
            set.setSupportValue(mLastSupportFid, mLastSupportValue);
            set.save(this);
        }
        
        // Detaching the shutter listener keeps a late click from calling takeFocus while the
        // camera is being destroyed.
        if( camera!=null) camera.setOnClickListener(null);
        MainActivity mCtx=(MainActivity)getParent();
        mCtx.setListener(null);
        mCtx.destroyCamera();
        
        preview.onDestroy();
        supportView.onDestroy();
        soundManager.close();
        soundManager=null;
        super.onDestroy();
    }

    /**
     * Shutter button: starts a focus through the parent rather than capturing directly.
     */
    private View.OnClickListener cameraOcl=new View.OnClickListener(){
        public void onClick(View view) { takeFocus();   }
    }; 
    
    
    private void updateMute()
    {
        if( set.getMute() ){
            mute.setImageResource(R.drawable.soundoff);
        }
        else{
            mute.setImageResource(R.drawable.soundon);
        }
    }
    
    private View.OnClickListener muteOcl=new View.OnClickListener(){
        public void onClick(View view) {
           // Flips the stored mute flag, refreshes the icon and persists it immediately rather
           // than waiting for onDestroy.
           boolean muted=set.getMute();
           set.setMute(!muted);
           updateMute();
           set.save(MagicCameraActivity.this);
        }
    };
    
    @Override
    protected void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A new wake lock is made on every resume and released in onPause, keeping the screen
        // bright while the camera is visible.
        lock=pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "");
        lock.acquire();
        // onCreate never sets the mute icon, so it is drawn from Settings here on each resume.
        updateMute();
        MainActivity mCtx=(MainActivity)getParent();
        mCtx.resumeCamera();
        preview.onResume();
    }
   
    @Override
    public void onPause() {
        // lock is null only if onPause comes before any onResume.
        if(lock!=null) lock.release(); 
        MainActivity mCtx=(MainActivity)getParent();
        mCtx.pauseCamera();
        preview.onPause();      
        super.onPause();        
    }
    
    public String getAppPath(){        return null;    }
    
    /**
     * Stops the parent's preview before resizing the Preview for curFid, so no frame of the old
     * size reaches it, then restarts at w x h; an exception from the restart is caught and
     * ignored.
     */
    public void updatePreviewSize(int w,int h)
    {
        if( isFinishing() ) return;
        this.previewWidth=w;
        this.previewHeight=h;
        MainActivity mCtx=(MainActivity)getParent();
        mCtx.stopPreview();
        preview.changePreviewSize(previewWidth, previewHeight, curFid);
        try{
            mCtx.startPreviewWithSize(w, h);
        }catch(Exception e){    }
    }
    
    public void takeFocus()
    {
        if( isFinishing() ) return ;
        MainActivity mCtx=(MainActivity)getParent();
        mCtx.doFocus(true);
    }
   
    public void restartPreview(){
        if( isFinishing() ) return ;
        MainActivity mCtx=(MainActivity)getParent();
        mCtx.restartPreview();
    }
   
    /**
     * Slider callback: applies the value to the preview and records it with the current filter id
     * for onDestroy to save; ignored while finishing.
     */
    public void onChange(int value) {
        if( isFinishing() || preview==null) return ;
        preview.onChange(value);
        mLastSupportValue=value;
        mLastSupportFid=curFid;
    }
  
    public void changePreviewSize(int w,int h)
    {
        updatePreviewSize(w,h);
    }
    
    public void infoSuggest()
    {
        if( suggested==true ) return ;
        if( isFinishing() ) return ;
        Toast.makeText(this, R.string.suggest, Toast.LENGTH_LONG).show();
        suggested =true;
    }

    /**
     * The touch y in the support panel's coordinates is handed to the SupportView, and up marks
     * the end of the gesture.
     */
    public void updateScale(final int y,final boolean up)
    {
        if( isFinishing() ) return ;
        if(supportView==null) return ;
        supportView.onUpdate(y, up);
    }
    
    /**
     * Reads one named entry of the zip at filter_path fully into a byte array, or returns null on
     * any failure: missing file, missing entry, unknown size (getSize gives -1, so the allocation
     * throws) or a read error.
     */
    public static byte[] getData(String filter_path,String name)
    {
        InputStream is=null;
        byte[] result=null;
        ZipFile zf=null;
        try {
            zf = new ZipFile(filter_path);
            ZipEntry ze = zf.getEntry(name);
            is = zf.getInputStream(ze);
            int length = (int) ze.getSize();
            result = new byte[length];
            int offset = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full; on an
            // early end of stream (-1) it stops and the rest of the array stays zero.
            while (offset < length) {
                int count = is.read(result, offset, length - offset);
                if (count < 0) break;
                offset += count;
            }
            is.close();
        } catch (Exception ex) {
            result = null;
        }
        // Closing outside the try releases whatever was opened even when reading failed part way.
        if( is!=null) try {
            is.close();
        } catch (Exception ex) {  }
        if( zf!=null) try {
            zf.close();
        } catch (Exception ex) {   }
        return result;
    }
    
    
    /**
     * Synchronized with updateData so a size change and a frame never reach the preview at once.
     * Keeps the filter shown now (curFid), e.g. when the other camera is opened.
     */
    public synchronized void onPreviewSize(int width, int height,int orient,boolean backCamera) {
        if( isFinishing() || preview==null) return ;
        previewWidth=width;
        previewHeight=height;
        preview.setPreviewParam(width, height, curFid, orient,backCamera);
    }
  
    /**
     * Frames are dropped once the activity is finishing or the preview is gone.
     */
    public synchronized void updateData(byte[] data) {
        if( isFinishing() || preview==null) return ;
        preview.updateData(data);
    }
    
    public void publishPreviewSizesToSettingBar(ArrayList<ParamSize> previewArray)
    {
        this.previewArray=previewArray;
        settingBar.doUpdate(previewArray);
    }

    /**
     * Counts and saves a run on each call, even when the capture is refused; the shutter sound
     * plays before the capture unless muted.
     */
    public void readyTakePicture() {
        if( isFinishing() || preview==null)return ;
        int times=set.getRunTime();
        times++;
        set.setRuntime(times);
        set.save(this);
        if( soundManager!=null && !set.getMute()) soundManager.play();
        boolean taken=preview.takePicture();
        if( taken ){
            final boolean hasSupport=preview.hasSupport();
            final int support=preview.getSupportValue();
            // The local fid shadows the field and comes from the preview's filter position, not
            // curFid; min and max are looked up for that value.
            int fid=preview.getFilterPos();
            int max=Settings.getSupportRange(fid, true);
            int min=Settings.getSupportRange(fid, false);
            preview.stopUpdateData(); // guarantee no bitmap draw at the time;
            String path="/data/data/com.selnevel.nicecamera/sample.jpg";
            // Hands the gallery the sample path, the filter id, the support value and flag, and
            // that filter's range.
            MainActivity.startGalleryFromCamera(MagicCameraActivity.this,path, fid,support,hasSupport,min,max);
        }
    }
    
    static {
        // Runs once when the class is first loaded, so native code in this library is bound before
        // any instance is created.
        System.loadLibrary("MyFilter");
    }
}
