/*
 * Drives the title's illustration carousel with horizontal drags across the strip at y = 200 dp,
 * checking how far each drag moves the focus, that focus stops at both ends, how the illustrator
 * credit fade resets, which neighbours a frame loads and how, and what the credit and exit buttons
 * and Back do.
 */
package com.Lorrefen.MoePuzzler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Lorrefen.Engine.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoePuzzleMainTest
{
	private static final float stripY = 200f;
	
	private static void dragStrip(Game game, float dx)
	{
		// Drags start near the far edge so even a 260 dp drag ends on screen, at x = 40 leftward
		// or 270 rightward.
		float x = dx < 0 ? 300f : 10f;
		game.drag(x, stripY, x + dx, stripY);
	}
	
	private static MoePuzzleMain atFirstIllustration(Game game)
	{
		MoePuzzleMain main = (MoePuzzleMain)game.getBase();
		// One 260 dp rightward drag per illustration always reaches index 0, where focus stops.
		for(int i = 0; i < main.illustSet.size(); ++i) dragStrip(game, 260f);
		assertEquals(0, main.currentFocus);
		return main;
	}
	
	@Test
	public void dragMovesFocusByOneOrTwoAndShortDragSpringsBack() throws Exception
	{
		Game game = new Game();
		MoePuzzleMain main = atFirstIllustration(game);
		
		// A 100 dp drag moves focus one place and a 260 dp drag two, in the direction opposite the
		// finger.
		dragStrip(game, -100f);
		assertEquals(1, main.currentFocus);
		dragStrip(game, -260f);
		assertEquals(3, main.currentFocus);
		dragStrip(game, 100f);
		assertEquals(2, main.currentFocus);
		
		// 20 dp is too short to change focus; touchDx keeps the offset and Update eases it back
		// toward zero.
		dragStrip(game, 20f);
		assertEquals(2, main.currentFocus);
		assertEquals(20f, main.touchDx, 0.01f);
		game.view.Update(0.1f);
		assertTrue(main.touchDx > 0 && main.touchDx < 20f);
	}
	
	@Test
	public void focusStaysWithinTheEndsAndCreditFadesOnNewIllustrator() throws Exception
	{
		Game game = new Game();
		MoePuzzleMain main = atFirstIllustration(game);
		int last = main.illustSet.size() - 1;
		
		// The half-second Update comes before the drags so fadeDt can be nonzero; four double
		// steps and one single reach index 9.
		game.view.Update(0.5f);
		for(int i = 0; i < 4; ++i) dragStrip(game, -260f);
		dragStrip(game, -100f); // kaylin09: the same illustrator
		assertEquals(9, main.currentFocus);
		assertTrue(main.fadeDt > 0);
		dragStrip(game, -100f); // miru1
		// Arriving at a different illustrator resets fadeDt to zero.
		assertEquals(0f, main.fadeDt, 0f);
		
		// Dragging as many double steps as there are illustrations is more than enough; focus
		// stops at the last index.
		for(int i = 0; i < last; ++i) dragStrip(game, -260f);
		assertEquals(last, main.currentFocus);
	}
	
	@Test
	public void drawLoadsNeighboursDirectlyAndFartherOnesOnALoader() throws Exception
	{
		Game game = new Game();
		MoePuzzleMain main = atFirstIllustration(game);
		
		game.drawFrame();
		// From index 0 the frame loads two neighbours directly and hands two more to a loader
		// thread, polled for up to ten seconds (200 × 50 ms).
		assertEquals(2, main.loaderDirect);
		for(int i = 0; i < 200 && main.loaderReq < 2; ++i) Thread.sleep(50);
		assertEquals(2, main.loaderReq);
	}
	
	@Test
	public void creditButtonTogglesTheCreditScreen() throws Exception
	{
		Game game = new Game();
		MoePuzzleMain main = (MoePuzzleMain)game.getBase();
		
		// (100, 412) toggles the credits; while they show, Start's spot at (100, 370) opens no
		// puzzle.
		game.tap(100f, 412f);
		assertTrue(main.isCreditShow);
		game.tap(100f, 370f);
		assertNull(main.son);
		game.tap(100f, 412f);
		assertFalse(main.isCreditShow);
	}
	
	@Test
	public void exitButtonAndBackFinishTheActivity() throws Exception
	{
		Game game = new Game();
		// (100, 450) is the exit button; Back on the title finishes the activity too.
		game.tap(100f, 450f);
		assertTrue(game.activity.isFinishing());
		
		game = new Game();
		game.activity.onBackPressed();
		assertTrue(game.activity.isFinishing());
	}
}
