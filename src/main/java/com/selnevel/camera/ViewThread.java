/*
 * Runs a loop that waits on its own monitor until holder is set and updated is raised, then clears
 * the flag, sleeps one second, and repeats while running stays true. To wake it, another thread
 * must set these fields and call notify on this object. When the loop ends, bmp is recycled and
 * running is left false.
 */
package com.selnevel.camera;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

public class ViewThread implements Runnable {
	private SurfaceHolder holder = null;
	private boolean running = true;
	private CameraView cameraView;
	private Thread thread;

	private Bitmap bmp;
	private int width=0,height=0;
	private boolean updated = false;
	public ViewThread(CameraView v, SurfaceHolder h, int width, int height) {

		this.cameraView = v;
		this.holder = h;

		this.width = width;
		this.height = height;
	}

	public void open() {
	}

	public void close() {
	}
	public synchronized void setHolder(SurfaceHolder h){
	}
	public synchronized void updateData(int[] data) {
	}

	public void run() 
	{
		while (running) 
		{
			synchronized(this)
			{
				// An interrupt here leaves this wait with holder still null, and the check below
				// then restarts the loop so it waits again.
				while(holder == null)
				{
					try {
						wait();
					} catch (InterruptedException e) {
						break;
					}
				}
				if(!running)break;
				if(holder == null)continue;
				while(!updated && running)
				{
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();	
						break;
					}
				}
				// An interrupt during the update wait leaves updated false, which ends the whole
				// loop rather than restarting it.
				if(!running || !updated)break;
				updated = false;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
		if(bmp != null)
		{
			bmp.recycle();
			bmp = null;
		}
		running = false;
	}
}
