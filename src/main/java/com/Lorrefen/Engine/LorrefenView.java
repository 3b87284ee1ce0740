/*
 * Surface view that runs the game. Its constructor installs MoePuzzleMain as the current Base,
 * initialises AppManager and computes letterbox margins. It then creates the render thread, which
 * starts once the surface exists. That thread calls InitBase, then Update and onDraw each frame.
 * Touch and back events are turned into logical units and forwarded to the same Base.
 */
package com.Lorrefen.Engine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.Lorrefen.MoePuzzler.MoePuzzleMain;

import java.util.ArrayList;

public class LorrefenView extends SurfaceView implements SurfaceHolder.Callback, IDestroyable{
	
	SurfaceHolder surfaceHolder;
	LorrefenViewThread thread;
	
	boolean isDebugMode = false;
	boolean isShowMenu = false;
	boolean offsetMode = true;
	
	float resolutionRate;
	float xOffset;
	float yOffset;
	
	float lastx = 0.0f;
	float lastDt = 0.0f;
	float accDt = 0.0f;
	float fps = 0.0f;
	ArrayList<Float> fpsLog;
	
	Base base;
	
	Context context;
	
    public LorrefenView(Context context)
    {
        super(context);
        this.context = context;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        fpsLog = new ArrayList<Float>();
        
        ChangeGameBase(new MoePuzzleMain(this));
        AppManager.getInstance().Init((LorrefenActivity)context, this);
        
        yOffset = 0.0f;
        xOffset = 0.0f;
         
		resolutionRate = (float)AppManager.getInstance().getPixelHeight() / AppManager.getInstance().getPixelWidth(); 
		// Margins are in pixels and center the content. 480x854 gives rate 1.78 and yOffset
		// (854-800)/2 = 27. 600x800 gives rate 1.33 and xOffset (600-533.3)/2 ≈ 33.3. Rates from
		// 1.5 to 1.67 get no margin.
		if(resolutionRate > 1.67f) // above 1.67, stretching height
		{
			yOffset = (AppManager.getInstance().getPixelHeight() - AppManager.getInstance().getPixelWidth() * 1.6666667f) / 2.0f;
		}
		else if(resolutionRate < 1.5f) // below 1.5, shaking width
		{
			xOffset = (AppManager.getInstance().getPixelWidth() - AppManager.getInstance().getPixelHeight() / 1.5f) / 2.0f;
		}
        
        thread = new LorrefenViewThread(surfaceHolder, this);
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try
		{
			// Thread.start throws if this thread was already started, as when the surface is
			// recreated, so a fresh thread is made instead.
			thread.start();
		}
		catch(Exception e)
		{
			RestartGame();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.StopThread();
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.drawColor(0xFF000000);
		// Pixel margins are divided by dpi because DipCanvas adds offsets before scaling.
		DipCanvas dipCanvas = new DipCanvas(canvas, AppManager.getInstance().getDpi(), xOffset/AppManager.getInstance().getDpi(),yOffset/AppManager.getInstance().getDpi());
		
		base.OnDraw(dipCanvas);
		
		if(isDebugMode)
		{
			DipPaint paint = new DipPaint(dipCanvas.getDpi());
			paint.setColor(0xFF000000);
			paint.setTextSize(13.0f);
			dipCanvas.drawText("fps=" + fps, 26.0f, 500.0f, paint);
			dipCanvas.drawText("xOffset=" + xOffset, 26.0f, 400.0f, paint);
			dipCanvas.drawText("lst_x=" + lastx, 26.0f, 420.0f, paint);
			dipCanvas.drawText("fixed_x=" + (lastx-xOffset)/dipCanvas.getDpi(), 26.0f, 450.0f, paint);
		}
	}
	
	public void RestartGame()
	{
		thread.StopThread();
		thread = null;
		thread = new LorrefenViewThread(surfaceHolder, this);
		thread.start();	
	}
	
	private void ChangeGameBase(Base base)
	{
		if(this.base != null)
		{
			this.base.Destroy();
		}
		
		this.base = base;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float dpi = AppManager.getInstance().getDpi();
		
		boolean result = true;
		lastx = event.getX(); // for debug
		
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Subtracting the margin and dividing by dpi inverts DipCanvas's mapping, so touches
			// arrive in the units the scene draws in.
			base.onTouchDown((event.getX() - xOffset)/dpi,(event.getY() - yOffset)/dpi);
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			base.onTouchMove((event.getX() - xOffset)/dpi,(event.getY() - yOffset)/dpi);
		}
		else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			base.onTouchUp((event.getX() - xOffset)/dpi,(event.getY() - yOffset)/dpi);
		}
		else
		{
			result = super.onTouchEvent(event); 
		}
		
		return result;
	}
	
	public boolean onBackPressed()
	{
		return base.onBackPressed();
	}
	
	public void InitBase()
	{
		base.Init();
	}
	
	public void Update(float dt){
		lastDt = dt;
		accDt = accDt + dt;
		
		// fpsLog keeps frame timestamps from roughly the last second, and at most one stale entry
		// is dropped per frame. Intervals between the first and last entries, divided by their
		// span, give fps: 11 entries over 1.0 s give 10.
		fpsLog.add(accDt);
		if(fpsLog.get(0) < accDt-1.0f){
			fpsLog.remove(0);
		}
		
		fps = ((float)fpsLog.size()-1f) / (accDt - fpsLog.get(0));
		
		// The scene gets the running total before its Update, so both see the same time.
		base.setAccDt(accDt);
		base.Update(dt);
	}

	@Override
	public void DestroySon() {
		LorrefenActivity activity = (LorrefenActivity)context;
		activity.finish();
	}

	@Override
	public boolean isDebugMode() {
		return isDebugMode;
	}
}
