/*
 * Checks launch: the window is fullscreen, keeps the screen on and is locked to portrait, the view
 * is the content root's first child, a drawn frame covers the centre, and destroying then
 * recreating the surface starts a fresh thread that advances accDt again.
 */
package com.Lorrefen.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LorrefenActivityTest
{
	@Test
	public void launchRunsTheTitleAndRestartsTheThread() throws Exception
	{
		Game game = new Game();
		LorrefenView view = game.view;
		int flags = game.activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.activity.getRequestedOrientation());
		assertSame(view, ((ViewGroup)game.activity.findViewById(android.R.id.content)).getChildAt(0));
		
		// Kept so the restart below can be shown to replace it; a positive accDt is taken as
		// evidence this thread ran.
		LorrefenViewThread first = view.thread;
		assertTrue(view.accDt > 0);
		
		// the title's bitmaps, loaded by MoePuzzleMain.Init, cover the black background
		Bitmap screen = game.drawFrame();
		// 0xFF000000 is opaque black, so any drawn colour at the centre pixel passes.
		assertNotEquals(0xFF000000, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
		
		float before = view.accDt;
		// Destroy then create, as when the surface is lost and regained; a Java Thread that has
		// ended cannot be started again, so the view needs a new one.
		view.surfaceDestroyed(view.getHolder());
		view.surfaceCreated(view.getHolder());
		assertNotSame(first, view.thread);
		view.thread.join(10000);
		// accDt growing past the saved value shows the second thread did work too.
		assertTrue(view.accDt > before);
	}
}
