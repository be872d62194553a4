/*
 * Plays the shutter click through a lazily created singleton that owns a one-stream SoundPool.
 * open must come before play or close, because both use the pool it creates. close stops the last
 * stream, releases the pool and sets it to null, so open is needed again before playing. Any error
 * in play or close is swallowed.
 */
package com.selnevel.camera;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.selnevel.nicecamera.R;

public class SoundManager 
{
	private static SoundManager smgr = null;
	private SoundPool soundPool = null;
	private int shutterid ;
	private int playid;
	private boolean loaded = true;
	public static SoundManager getInstance()
	{
		if(smgr == null)
			smgr = new SoundManager();
		return smgr;
	}	
	public void open(Context ctx)
	{
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);	 
		shutterid = soundPool.load(ctx, R.raw.click, 1); 
	}
	public void close()
	{
		try{
			if(playid != 0)
				soundPool.stop(playid);
		}catch(Throwable e)
		{
			
		}
		try{
			soundPool.release();
			soundPool = null;			
		}catch(Throwable e)
		{
			
		}
	}

	public void play()
	{
		if(loaded){
			try
			{
				playid = soundPool.play(shutterid, 1f, 1f, 0, 0, 1f);
			}catch(Throwable e)
			{			
	 
			}
		}
	}
}
