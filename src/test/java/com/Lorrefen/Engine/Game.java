/*
 * Drives the game from tests: the constructor starts the activity under Robolectric, calls
 * surfaceCreated directly so view.thread exists, and waits for that thread before returning;
 * touch, drag and tap then feed the view MotionEvents given in dp, and drawFrame renders one frame
 * into an off-screen bitmap.
 */
package com.Lorrefen.Engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.robolectric.Robolectric;

/** Test helper: launches LorrefenActivity, lets the render thread run Init, and touches the view at dp positions. */
public class Game
{
	public final LorrefenActivity activity;
	public final LorrefenView view;
	
	public Game() throws InterruptedException
	{
		activity = Robolectric.buildActivity(LorrefenActivity.class).setup().get();
		view = activity.lorrefenView;
		view.surfaceCreated(view.getHolder());
		// join gives up after ten seconds, so a slow Init leaves the test running on an unfinished
		// thread instead of hanging.
		view.thread.join(10000);
	}
	
	public Base getBase(){return view.base;}
	
	public void touch(int action, float x, float y)
	{
		float dpi = AppManager.getInstance().getDpi();
		// Converts dp to pixels and adds the letterbox offset: with dpi 2, xOffset 0 and yOffset
		// 40, a tap at (100, 370) lands at pixel (200, 780).
		MotionEvent event = MotionEvent.obtain(0, 0, action, x * dpi + view.xOffset, y * dpi + view.yOffset, 0);
		view.onTouchEvent(event);
		// The event goes back to the pool, so the view must not keep it after onTouchEvent
		// returns.
		event.recycle();
	}
	
	public void drag(float x, float y, float toX, float toY)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		// One MOVE jumps straight to the target with no points in between.
		touch(MotionEvent.ACTION_MOVE, toX, toY);
		touch(MotionEvent.ACTION_UP, toX, toY);
	}
	
	public void tap(float x, float y){drag(x, y, x, y);}
	
	public Bitmap drawFrame()
	{
		// Sized to the full pixel display, so offsets are included in the picture.
		Bitmap screen = Bitmap.createBitmap(AppManager.getInstance().getPixelWidth(), AppManager.getInstance().getPixelHeight(), Bitmap.Config.ARGB_8888);
		view.onDraw(new Canvas(screen));
		return screen;
	}
}
