/*
 * Exercises the sliding puzzle through real taps and drags: open taps Start on the title and
 * returns the puzzle it created, slide drags a cell in board units, and the tests cover shuffling,
 * sliding, the view-all button, the pause and clear menus and leaving for the title. The board is
 * 28 cells, four per row over seven rows, with value 27 as the blank. Two tests hold a monitor on
 * the title or the puzzle so that a frame and a tap overlap in a set order.
 */
package com.Lorrefen.MoePuzzler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.Lorrefen.Engine.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MoePuzzleBaseTest
{
	private static MoePuzzleBase open(Game game)
	{
		game.tap(100f, 370f);
		// The cast throws unless the tap really opened a MoePuzzleBase.
		return (MoePuzzleBase)((MoePuzzleMain)game.getBase()).son;
	}
	
	// drags the block at board index from its centre by (dx, dy) blocks
	private static void slide(Game game, MoePuzzleBase puzzle, int index, float dx, float dy)
	{
		// Column is index % 4 and row index / 4, plus half a block to reach the centre: index 6
		// gives x = toXoffset + 2.5 × blockUnit, y = toYoffset + 1.5 × blockUnit.
		float x = puzzle.toXoffset + (index % 4 + 0.5f) * puzzle.blockUnit;
		float y = puzzle.toYoffset + (index / 4 + 0.5f) * puzzle.blockUnit;
		game.drag(x, y, x + dx * puzzle.blockUnit, y + dy * puzzle.blockUnit);
	}
	
	private static int blank(MoePuzzleBase puzzle)
	{
		int i = 0;
		while(puzzle.pattern[i] != 27) ++i;
		return i;
	}
	
	private static void solveByOneMove(Game game, MoePuzzleBase puzzle)
	{
		// Solved order with the last two cells swapped puts the blank at 26, so dragging cell 27
		// one block left completes the board in one move.
		for(int i = 0; i < 28; ++i) puzzle.pattern[i] = i;
		puzzle.pattern[26] = 27;
		puzzle.pattern[27] = 26;
		slide(game, puzzle, 27, -1f, 0f);
	}
	
	@Test
	public void startShufflesTheSolvedBoard() throws Exception
	{
		Game game = new Game();
		MoePuzzleMain main = (MoePuzzleMain)game.getBase();
		// Start is tapped from another thread so this one can take the title's monitor first.
		Thread start = new Thread(() -> open(game));
		synchronized(main) { // Start is tapped while a frame draws the carousel
			start.start();
			while(start.isAlive() && start.getState() != Thread.State.BLOCKED) Thread.sleep(1);
			game.drawFrame();
		}
		start.join();
		MoePuzzleBase puzzle = (MoePuzzleBase)main.son;
		
		// Sorting the copy back to 0..27 proves the shuffle kept a permutation.
		assertTrue(main.illustSet.isEmpty());
		int[] sorted = puzzle.pattern.clone();
		Arrays.sort(sorted);
		for(int i = 0; i < 28; ++i) assertEquals(i, sorted[i]);
		assertEquals(0, puzzle.movement);
		assertEquals(0f, puzzle.elapsedTime, 0f);
	}
	
	@Test
	public void slideShiftsBlocksInLineWithTheBlank() throws Exception
	{
		Game game = new Game();
		MoePuzzleBase puzzle = open(game);
		int blank = blank(puzzle);
		// Points toward the middle so blank + 2 × step stays on the board: a blank in row 5 gives
		// step −4 and a pressed cell in row 3.
		int step = blank / 4 >= 2 ? -4 : 4; // toward the block two rows away
		int pressed = blank + 2 * step;
		int[] before = puzzle.pattern.clone();
		
		// A 0.3-block drag toward the blank is too short to count as a move.
		slide(game, puzzle, pressed, 0f, -Math.signum(step) * 0.3f);
		// This cell is one column right and one row down, wrapping at the edges, so it shares
		// neither row nor column with the blank and dragging it must change nothing.
		slide(game, puzzle, (blank % 4 + 1) % 4 + (blank / 4 + 1) % 7 * 4, 0f, -1f);
		assertArrayEquals(before, puzzle.pattern);
		assertEquals(0, puzzle.movement);
		
		// A full block toward the blank shifts the whole line: the middle block enters the blank,
		// the pressed block takes the middle, the blank ends at the pressed cell, and it counts as
		// one move.
		slide(game, puzzle, pressed, 0f, -Math.signum(step));
		assertEquals(before[blank + step], puzzle.pattern[blank]);
		assertEquals(before[pressed], puzzle.pattern[blank + step]);
		assertEquals(27, puzzle.pattern[pressed]);
		assertEquals(1, puzzle.movement);
		
		game.view.Update(0.5f);
		// In normal phase Update adds its dt to elapsedTime.
		assertEquals(0.5f, puzzle.elapsedTime, 0.001f);
	}
	
	@Test
	public void holdingViewAllShowsThePicture() throws Exception
	{
		Game game = new Game();
		MoePuzzleBase puzzle = open(game);
		
		// Holding (297, 266) keeps the view-all state only until release.
		game.touch(MotionEvent.ACTION_DOWN, 297f, 266f);
		assertEquals(MoePuzzleBase.TouchState.touchViewAll, puzzle.touchState);
		game.touch(MotionEvent.ACTION_UP, 297f, 266f);
		assertEquals(MoePuzzleBase.TouchState.noTouch, puzzle.touchState);
	}
	
	@Test
	public void pauseStopsTheTimerAndItsButtonsWork() throws Exception
	{
		Game game = new Game();
		MoePuzzleMain main = (MoePuzzleMain)game.getBase();
		MoePuzzleBase puzzle = open(game);
		int blank = blank(puzzle);
		// Slides a vertical neighbour into the blank so there is a move on record, then puts one
		// second on the clock.
		slide(game, puzzle, blank / 4 >= 1 ? blank - 4 : blank + 4, 0f, blank / 4 >= 1 ? 1f : -1f);
		assertEquals(1, puzzle.movement);
		game.view.Update(1f);
		
		// The button at (297, 333) pauses; the next Update must add no time.
		game.tap(297f, 333f);
		assertEquals(MoePuzzleBase.Phase.pause, puzzle.phase);
		game.view.Update(1f);
		assertEquals(1f, puzzle.elapsedTime, 0.001f);
		// Back closes the pause, Menu reopens it, and the button at (100, 413) closes it as well.
		game.activity.onBackPressed();
		assertEquals(MoePuzzleBase.Phase.normal, puzzle.phase);
		assertTrue(game.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals(MoePuzzleBase.Phase.pause, puzzle.phase);
		game.tap(100f, 413f);
		assertEquals(MoePuzzleBase.Phase.normal, puzzle.phase);
		
		game.activity.onBackPressed();
		int[] pattern = puzzle.pattern;
		// The button at (100, 330) replaces the pattern array and zeroes moves and time.
		game.tap(100f, 330f);
		assertNotSame(pattern, puzzle.pattern);
		assertEquals(0, puzzle.movement);
		assertEquals(0f, puzzle.elapsedTime, 0f);
		assertEquals(MoePuzzleBase.Phase.normal, puzzle.phase);
		
		game.activity.onBackPressed();
		FutureTask<Bitmap> frame = new FutureTask<>(game::drawFrame);
		Thread drawer = new Thread(frame);
		// Reverse of the Start test: the frame blocks on the puzzle's monitor while the tap at
		// (100, 372) returns to the title; frame.get rethrows if that late draw failed.
		synchronized(puzzle) { // a frame waits on the puzzle while Go Title destroys it
			drawer.start();
			while(drawer.isAlive() && drawer.getState() != Thread.State.BLOCKED) Thread.sleep(1);
			game.tap(100f, 372f);
		}
		frame.get();
		assertNull(main.son);
		// Back on the title, son is gone and the 24 illustrations are listed again.
		assertEquals(24, main.illustSet.size());
		assertFalse(game.activity.isFinishing());
	}
	
	@Test
	public void solvingMoveShowsClearAndItsButtonsWork() throws Exception
	{
		Game game = new Game();
		MoePuzzleMain main = (MoePuzzleMain)game.getBase();
		MoePuzzleBase puzzle = open(game);
		// 12.34 s on the clock before solving; once cleared, Update must leave it unchanged.
		game.view.Update(12.34f);
		
		solveByOneMove(game, puzzle);
		assertEquals(MoePuzzleBase.Phase.clear, puzzle.phase);
		game.view.Update(1f);
		assertEquals(12.34f, puzzle.elapsedTime, 0.001f);
		game.drawFrame(); // the time and the moves
		
		int[] pattern = puzzle.pattern;
		// From the clear menu (100, 356) starts a fresh board and (100, 396) returns to the title.
		game.tap(100f, 356f);
		assertNotSame(pattern, puzzle.pattern);
		assertEquals(MoePuzzleBase.Phase.normal, puzzle.phase);
		assertEquals(0, puzzle.movement);
		
		solveByOneMove(game, puzzle);
		game.tap(100f, 396f);
		assertNull(main.son);
	}
}
