/*
 * Render loop: runs the scene's Init once on this thread, then each pass updates with elapsed
 * seconds, draws into a locked canvas and posts it. After PauseNResume(true) it waits after each
 * frame until notified. StopThread ends the loop and wakes a waiting thread.
 */
package com.Lorrefen.Engine;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class LorrefenViewThread extends Thread {
	
	public LorrefenViewThread(SurfaceHolder surfaceHolder, LorrefenView lorrefenView)
	{
		this.surfaceHolder = surfaceHolder;
		this.lorrefenView = lorrefenView;
	}
	
	LorrefenView lorrefenView;
	SurfaceHolder surfaceHolder;
	boolean isRun = true;
	
	@Override
	public void run() {
		Canvas canvas;
		long prevTime = System.nanoTime();
		long nowTime;
		
		lorrefenView.InitBase();
		
		while(isRun == true)
		{
			nowTime = System.nanoTime();
			// Nanoseconds times 1e-9 give seconds: 16,666,667 ns becomes about 0.0167.
			lorrefenView.Update(((float)(nowTime - prevTime)) * 0.000000001f);
			prevTime = nowTime;
			
			canvas = surfaceHolder.lockCanvas(null);
			// lockCanvas returns null when no surface is available, so the loop stops.
			if(canvas == null){
				StopThread();
				continue;
			}
			try
			{
				synchronized (surfaceHolder)
				{
					lorrefenView.onDraw(canvas);	
				}				
			}
			finally{
				if(canvas != null)
				{
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			
			synchronized (this)
			{
				if(isWait)
				{
					try{
						wait();
					}catch (Exception e) { }
				}
			}
		}
	}
	
	public void StopThread(){
		isRun = false;
		synchronized (this){
			notify();
		}
	}
	
	boolean isWait;
	public void PauseNResume(boolean isWait){
		this.isWait = isWait;
		synchronized(this){
			notify();
		}
	}
}
