package com.Lorrefen.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LorrefenActivityTest
{
	@Test
	public void launchRunsTheTitleAndRestartsTheThread() throws Exception
	{
		LorrefenActivity activity = Robolectric.buildActivity(LorrefenActivity.class).setup().get();
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		LorrefenView view = activity.lorrefenView;
		assertSame(view, ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0));
		
		view.surfaceCreated(view.getHolder());
		LorrefenViewThread first = view.thread;
		first.join(10000);
		assertFalse(first.isAlive());
		assertTrue(view.accDt > 0);
		
		// the title's bitmaps, loaded by MoePuzzleMain.Init, cover the black background
		Bitmap screen = Bitmap.createBitmap(AppManager.getInstance().getPixelWidth(), AppManager.getInstance().getPixelHeight(), Bitmap.Config.ARGB_8888);
		view.onDraw(new Canvas(screen));
		assertNotEquals(0xFF000000, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
		
		float before = view.accDt;
		view.surfaceDestroyed(view.getHolder());
		view.surfaceCreated(view.getHolder());
		assertNotSame(first, view.thread);
		view.thread.join(10000);
		assertTrue(view.accDt > before);
	}
}
