/*
 * Checks letterboxing: a tall 320x640 dp display centres the content vertically, a square 480x480
 * one horizontally, and in both the Start tap still hits its button because Game.touch adds these
 * offsets.
 */
package com.Lorrefen.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LorrefenViewTest
{
	@Test
	@Config(qualifiers = "w320dp-h640dp")
	public void tallDisplayGetsYOffset() throws Exception
	{
		Game game = new Game();
		assertEquals(0f, game.view.xOffset, 0f);
		// Width fills 320, so height is 320 × 1.6666667 ≈ 533.3 and the offset is (640 − 533.3) /
		// 2 ≈ 53.3.
		assertEquals((640f - 320f * 1.6666667f) / 2f, game.view.yOffset, 0.01f);
		assertStartOpensPuzzle(game);
	}
	
	@Test
	@Config(qualifiers = "w480dp-h480dp")
	public void wideDisplayGetsXOffset() throws Exception
	{
		Game game = new Game();
		// Height fills 480, so width is 480 / 1.5 = 320 and the offset is (480 − 320) / 2 = 80.
		assertEquals((480f - 480f / 1.5f) / 2f, game.view.xOffset, 0.01f);
		assertEquals(0f, game.view.yOffset, 0f);
		assertStartOpensPuzzle(game);
	}
	
	private static void assertStartOpensPuzzle(Game game)
	{
		game.tap(100f, 370f);
		// the puzzle takes Back as pause; the title would let it finish the activity
		game.activity.onBackPressed();
		assertFalse(game.activity.isFinishing());
	}
}
