/*
 * Runs one sliding-tile puzzle screen. A picture is cut into a 4-by-7 grid whose last tile is the
 * empty slot, shuffled by random legal moves, and rebuilt by the player sliding a row or column of
 * tiles toward the gap. The pattern array maps each grid cell to the original tile it shows: the
 * touch handlers read and rewrite it, and OnDraw paints from it. A Phase value switches between
 * play, a pause menu and a clear screen showing time and move count, while a TouchState value
 * tracks what the current press grabbed. Init must run before drawing or touch handling, since it
 * loads the bitmaps and builds pattern.
 */
package com.Lorrefen.MoePuzzler;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.Lorrefen.Engine.AppManager;
import com.Lorrefen.Engine.Base;
import com.Lorrefen.Engine.DipCanvas;
import com.Lorrefen.Engine.DipPaint;
import com.Lorrefen.Engine.IDestroyable;
import com.Lorrefen.Engine.R;

import java.util.ArrayList;
import java.util.Random;

public class MoePuzzleBase extends Base {
	/**
	 * Guards the shuffle in Init. While true, a repeated Init keeps the current board, time and
	 * move count; the restart paths clear it first.
	 */
	boolean isInit = false;
	
	/**
	 * Owner screen, asked for debug mode in OnDraw and told to DestroySon when the player leaves
	 * for the title.
	 */
	IDestroyable upper;

	Bitmap backUI;
	
	final int blockXcount = 4;
	final int blockYcount = 7;
	final int blockCount = 28;
	/**
	 * Side of one grid cell on screen; the board spans 4 by 7 of these from the
	 * toXoffset/toYoffset origin.
	 */
	final float blockUnit = 200f/3f;
	
	/**
	 * pattern[i] is the original tile shown in cell i, with both numbered row by row (index = x +
	 * y * 4). The value blockCount - 1 marks the empty slot, and the puzzle is solved when
	 * pattern[i] == i for every i.
	 */
	int[] pattern;
	/**
	 * Seconds of play, added up by Update in normal phase only.
	 */
	float elapsedTime;
	/**
	 * Committed slides, counted in onTouchUp.
	 */
	int movement;		
	
	/**
	 * Screen origin of the board's top-left cell; the touch and draw code both add it.
	 */
	final float toXoffset = 16f/3f;
	final float toYoffset = 14f/3f;
	
	final Bitmap puzzleOriginal;
	/**
	 * Side of one tile in puzzleOriginal pixels, set in Init from the bitmap width.
	 */
	float orgBlockUnit;
	
	/**
	 * Holding a press here shows the whole original picture over the board until release.
	 */
	final RectF viewAllBox = new RectF(842f/3f, 700f/3f, 942f/3f, 900f/3f);
	/**
	 * A tap here during play opens the pause menu.
	 */
	final RectF menuButtonBox = new RectF(842f/3f, 900f/3f, 942f/3f, 1100f/3f);
	
	TouchState touchState;
	Phase phase;
	/**
	 * True between a press and its release.
	 */
	boolean isAnythingTouching = false;
		
	float lastTouchDownPointX;
	float lastTouchDownPointY;
	float currentPointX;
	float currentPointY;
	
	/**
	 * Direction tables indexed 0 up, 1 right, 2 down, 3 left; one step in direction d moves a cell
	 * index by patternDirX[d] + patternDirY[d] * blockXcount.
	 */
	final int[] patternDirX = {0, 1, 0, -1};
	final int[] patternDirY = {-1, 0, 1, 0};
	/**
	 * Drag offset of the grabbed tiles, clamped in onTouchMove to lie between zero and one cell
	 * toward the empty slot.
	 */
	float touchDx, touchDy;
	/**
	 * Set on touch down over a cell in line with the gap: the direction toward the gap, how many
	 * cells away it is, and the pressed cell index.
	 */
	int touchBlockPattern;
	int touchBlockDistance;
	int touchedBlock;
	
	/**
	 * Anchors of the clear-screen labels; digits are laid out in steps of fixedNumberXSize from
	 * these.
	 */
	final float clearSecondXCoor = 480f/3f;
	final float clearSecondYCoor = 774f/3f;
	final float clearMovedXCoor = 200f/3f;
	final float clearMovedYCoor = 868f/3f;
	final float fixedNumberXSize = 46f/3f;
	
	Bitmap pauseRestartButton, pauseRestartButtonClicked;
	Bitmap pauseGoTitleButton, pauseGoTitleButtonClicked;
	Bitmap pauseCloseButton, pauseCloseButtonClicked;

	final float pauseRestartButtonStartYcoor = 942f/3f;
	final float pauseGoTitleButtonStartYcoor = 1068f/3f;
	final float pauseCloseButtonStartYcoor = 1190f/3f;
	/**
	 * Each pause hit box extends its button by this margin above and below the drawn height.
	 */
	final float criticalBoxExtention = 10f/3f;
	final float pauseCriticalBoxWidth = 700f/3f;
	final float criticalBoxHeight = 100f/3f;
	
	final RectF pauseRestartButtonCriticalBox = new RectF(0, pauseRestartButtonStartYcoor - criticalBoxExtention, pauseCriticalBoxWidth, 
			pauseRestartButtonStartYcoor + criticalBoxHeight + criticalBoxExtention);
	final RectF pauseGoTitleButtonCriticalBox = new RectF(0, pauseGoTitleButtonStartYcoor - criticalBoxExtention, pauseCriticalBoxWidth, 
			pauseGoTitleButtonStartYcoor + criticalBoxHeight + criticalBoxExtention);
	final RectF pauseCloseButtonCriticalBox = new RectF(0, pauseCloseButtonStartYcoor - criticalBoxExtention, pauseCriticalBoxWidth,
			pauseCloseButtonStartYcoor + criticalBoxHeight + criticalBoxExtention);
	
	final float clearUIStartYcoor = 582f/3f;
	final float clearRestartButtonStartYcoor = 1020f/3f;
	final float clearGoTitleButtonStartYcoor = 1140f/3f;
	final float clearCriticalBoxWidth = 650f/3f;
	
	final RectF clearRestartButtonCriticalBox = new RectF(0, 1010f/3f, clearCriticalBoxWidth, 
			1130f/3f);
	final RectF clearGoTitleButtonCriticalBox = new RectF(0, 1130f/3f, clearCriticalBoxWidth, 
			1250f/3f);
	
	Bitmap clearUI, clearUIGoTitleButtonClicked, clearUIRestartButtonClicked;
	
	Bitmap illustrator;
	
	Bitmap clearSec, clearMoved;
	
	ArrayList<Bitmap> blockNumber;
	ArrayList<Bitmap> clearNumber;
	
	Bitmap currentCredit;	
	Bitmap clearNumberDot;
	
	/**
	 * What the current press grabbed: nothing, a run of tiles to slide, or the full-picture
	 * preview.
	 */
	enum TouchState
	{
		noTouch,
		touchBlock,
		touchViewAll,
	}
	
	enum Phase
	{
		normal,
		pause,
		clear,
	}
	
	/**
	 * Loads the puzzle picture from its resource id and keeps a copy of the illustrator bitmap
	 * rotated 90 degrees for drawing beside the board.
	 */
	public MoePuzzleBase(IDestroyable upper, int bitmapID, Bitmap illustrator) {
		this.upper = upper;
		puzzleOriginal = AppManager.getInstance().getBitmap(bitmapID);
		this.illustrator = illustrator;

		Matrix mat = new Matrix();
		mat.setValues(new float[]{1f, 0f, 0f, 
								  0f, 1f, 0f,
								  0f, 0f, 1f});	
		mat.setRotate(90f);
		this.illustrator = Bitmap.createBitmap(this.illustrator, 0, 0, this.illustrator.getWidth(), this.illustrator.getHeight(), mat, false);
	}

	@Override
	public void Destroy() {
	}

	/**
	 * Loads every bitmap on each call, shuffles only when isInit is false, and always returns to
	 * no touch and normal phase. The restart paths clear isInit before calling it so that the
	 * board is rebuilt.
	 */
	@Override
	public void Init() {
		AppManager manager = AppManager.getInstance();
		backUI = manager.getBitmap(R.drawable.gameuibase);
		
		pauseRestartButton = manager.getBitmap(R.drawable.ingamemenurestart);
		pauseRestartButtonClicked = manager.getBitmap(R.drawable.ingamemenurestartclicked);
		pauseGoTitleButton = manager.getBitmap(R.drawable.ingamemenubacktitle);
		pauseGoTitleButtonClicked = manager.getBitmap(R.drawable.ingamemenubacktitleclicked);
		pauseCloseButton = manager.getBitmap(R.drawable.ingamemenuclose);
		pauseCloseButtonClicked = manager.getBitmap(R.drawable.ingamemenucloseclicked);

		clearUI = manager.getBitmap(R.drawable.clearuibase);
		clearUIGoTitleButtonClicked = manager.getBitmap(R.drawable.clearuibacktitleclicked);
		clearUIRestartButtonClicked = manager.getBitmap(R.drawable.clearuirestartclicked);
		
		clearSec = manager.getBitmap(R.drawable.clearuisec);
		clearMoved = manager.getBitmap(R.drawable.clearuimoved);
		
		clearNumber = new ArrayList<Bitmap>();
		clearNumber.add(manager.getBitmap(R.drawable.number0));
		clearNumber.add(manager.getBitmap(R.drawable.number1));
		clearNumber.add(manager.getBitmap(R.drawable.number2));
		clearNumber.add(manager.getBitmap(R.drawable.number3));
		clearNumber.add(manager.getBitmap(R.drawable.number4));
		clearNumber.add(manager.getBitmap(R.drawable.number5));
		clearNumber.add(manager.getBitmap(R.drawable.number6));
		clearNumber.add(manager.getBitmap(R.drawable.number7));
		clearNumber.add(manager.getBitmap(R.drawable.number8));
		clearNumber.add(manager.getBitmap(R.drawable.number9));
		
		clearNumberDot = manager.getBitmap(R.drawable.numberdot);
		
		// Number overlays exist for tiles 0 to 26 only; tile 27 is the empty slot and is painted
		// as a plain colored cell, so it needs none.
		blockNumber = new ArrayList<Bitmap>();
		blockNumber.add(manager.getBitmap(R.drawable.block01));
		blockNumber.add(manager.getBitmap(R.drawable.block02));
		blockNumber.add(manager.getBitmap(R.drawable.block03));
		blockNumber.add(manager.getBitmap(R.drawable.block04));
		blockNumber.add(manager.getBitmap(R.drawable.block05));
		blockNumber.add(manager.getBitmap(R.drawable.block06));
		blockNumber.add(manager.getBitmap(R.drawable.block07));
		blockNumber.add(manager.getBitmap(R.drawable.block08));
		blockNumber.add(manager.getBitmap(R.drawable.block09));
		blockNumber.add(manager.getBitmap(R.drawable.block10));
		blockNumber.add(manager.getBitmap(R.drawable.block11));
		blockNumber.add(manager.getBitmap(R.drawable.block12));
		blockNumber.add(manager.getBitmap(R.drawable.block13));
		blockNumber.add(manager.getBitmap(R.drawable.block14));
		blockNumber.add(manager.getBitmap(R.drawable.block15));
		blockNumber.add(manager.getBitmap(R.drawable.block16));
		blockNumber.add(manager.getBitmap(R.drawable.block17));
		blockNumber.add(manager.getBitmap(R.drawable.block18));
		blockNumber.add(manager.getBitmap(R.drawable.block19));
		blockNumber.add(manager.getBitmap(R.drawable.block20));
		blockNumber.add(manager.getBitmap(R.drawable.block21));
		blockNumber.add(manager.getBitmap(R.drawable.block22));
		blockNumber.add(manager.getBitmap(R.drawable.block23));
		blockNumber.add(manager.getBitmap(R.drawable.block24));
		blockNumber.add(manager.getBitmap(R.drawable.block25));
		blockNumber.add(manager.getBitmap(R.drawable.block26));
		blockNumber.add(manager.getBitmap(R.drawable.block27));
				
		if(isInit == false)
		{
			// Starts from the solved board and scrambles it only by moving the empty slot, so the
			// result can always be solved by the player's own moves.
			pattern = new int[blockCount];
			for(int i = 0; i < blockCount; ++i)
				pattern[i] = i;
			
			Random rand = new Random();
			// The empty tile starts in the last cell, bottom right, as on the solved board.
			int currentNullBlockPoint = blockCount - 1;
			
			for(int i = 0; i < 1500; ++i)
			{
				int dir;
				
				// Draws directions again until one stays inside the grid. At cell 27 (column 3,
				// row 6), for example, right and down are rejected, leaving up (to 23) or left (to
				// 26).
				do
				{
					dir = rand.nextInt(4);				
				}
				while(
				(		
				currentNullBlockPoint % blockXcount == 0 && patternDirX[dir] == -1 ||
				currentNullBlockPoint % blockXcount == blockXcount - 1 && patternDirX[dir] == 1 ||
				currentNullBlockPoint / blockXcount == 0 && patternDirY[dir] == -1 ||
				currentNullBlockPoint / blockXcount == blockYcount - 1 && patternDirY[dir] == 1
				));

				final int to = currentNullBlockPoint + patternDirX[dir] + patternDirY[dir] * blockXcount;
				
				final int temp = pattern[currentNullBlockPoint];
				pattern[currentNullBlockPoint] = pattern[to];
				pattern[to] = temp;
				
				currentNullBlockPoint = to;
			}
			elapsedTime = 0f;
			movement = 0;
			isInit = true;
		}
		
		touchState = TouchState.noTouch;
		phase = Phase.normal;
		
		// Integer division of the pixel width, then widened to float; each tile is taken as a
		// square with this side.
		orgBlockUnit = puzzleOriginal.getWidth() / blockXcount;
	}

	/**
	 * Draws the frame and side picture, then either the clear screen, or the board with any drag
	 * or preview overlay and, when paused, the menu buttons on top.
	 */
	@Override
	public void OnDraw(DipCanvas canvas) {
		canvas.drawBitmap(backUI, 0, 0, null);
		
		canvas.drawBitmap(illustrator, 856f/3f, 0f, null);
		
		if(phase == Phase.clear)
		{
			// Locks on the TouchState constant the field holds at this moment; the touch handlers
			// lock the same way around their changes to pattern and touchState.
			synchronized(touchState)
			{
				canvas.drawBitmap(puzzleOriginal, toXoffset, toYoffset, null);
				
				canvas.drawBitmap(clearUI, 0f, clearUIStartYcoor, null);
				
				// A button shows as pressed when both the press-down point and the current point
				// lie in its box.
				if(clearRestartButtonCriticalBox.contains(lastTouchDownPointX, 
						lastTouchDownPointY) &&  clearRestartButtonCriticalBox.contains(
								currentPointX, currentPointY))
				{
					canvas.drawBitmap(clearUIRestartButtonClicked, 0f, clearRestartButtonStartYcoor, null);
				}
				if(clearGoTitleButtonCriticalBox.contains(lastTouchDownPointX, 
						lastTouchDownPointY) &&  clearGoTitleButtonCriticalBox.contains(
							currentPointX, currentPointY))
				{
					canvas.drawBitmap(clearUIGoTitleButtonClicked, 0f, clearGoTitleButtonStartYcoor, null);
				}
				
				canvas.drawBitmap(clearSec, clearSecondXCoor, clearSecondYCoor, null);
				// Time is drawn right to left: hundredths two digit widths left of the label,
				// tenths at three, the dot at four, then whole seconds from five on. For 12.34 s
				// this draws 4, 3, dot, 2, 1. The loop stops once 10^i reaches the value, so under
				// one second no whole-second digit is drawn.
				canvas.drawBitmap(clearNumber.get((int)(elapsedTime * 100f) % 10), 
						clearSecondXCoor - fixedNumberXSize * 2f, clearSecondYCoor, null);
				canvas.drawBitmap(clearNumber.get((int)(elapsedTime * 10f) % 10), 
						clearSecondXCoor - fixedNumberXSize * 3f, clearSecondYCoor, null);
				canvas.drawBitmap(clearNumberDot, clearSecondXCoor - fixedNumberXSize * 4f, clearSecondYCoor, null);
				
				for(int i = 0; Math.pow(10, i) < elapsedTime; ++i)
					canvas.drawBitmap(clearNumber.get((int)(elapsedTime / Math.pow(10, i)) % 10), 
							clearSecondXCoor - fixedNumberXSize * (3f + i + 2f), 
								clearSecondYCoor, null);
				
				// move count 
				
				canvas.drawBitmap(clearMoved, clearMovedXCoor, clearMovedYCoor, null);
				
				// Move digits run right to left from seven widths right of the label, ones first.
				// For 35 moves, 5 goes at +7 and 3 at +6; a count of zero draws no digits.
				for(int i = 0; Math.pow(10, i) <= movement; ++i)
					canvas.drawBitmap(clearNumber.get((int)(movement / Math.pow(10, i)) % 10), 
						clearMovedXCoor - fixedNumberXSize * (i - 8f + 1f), 
							clearMovedYCoor, null);
			}
		}
		else
		{
			synchronized(touchState) {
				// Cell i shows tile pattern[i], cut from column pattern[i] % 4 and row pattern[i]
				// / 4 of the picture and placed at column i % 4, row i / 4.
				for(int i = 0; i < blockCount; ++i)
				{
					drawPuzzle(canvas, pattern[i] % blockXcount, pattern[i] / blockXcount, 
							i % blockXcount, i / blockXcount);
				}
				// The drag overlay paints over the static tiles just drawn, so it must come after
				// them; the preview likewise covers the whole board.
				if(touchState == TouchState.touchBlock)
					drawPuzzleMovable(canvas);
				if(touchState == TouchState.touchViewAll)
					canvas.drawBitmap(puzzleOriginal, toXoffset, toYoffset, null);
			}
			
			if(phase == Phase.pause)
			{
				// Unlike the clear screen, the pause buttons also need an active press before
				// showing the pressed image.
				if(isAnythingTouching && pauseRestartButtonCriticalBox.contains(lastTouchDownPointX, 
						lastTouchDownPointY) &&  pauseRestartButtonCriticalBox.contains(
						currentPointX, currentPointY))
				{
					canvas.drawBitmap(pauseRestartButtonClicked, 0, pauseRestartButtonStartYcoor, null);
				}
				else
				{
					canvas.drawBitmap(pauseRestartButton, 0, pauseRestartButtonStartYcoor, null);
				}
				
				if(isAnythingTouching && pauseGoTitleButtonCriticalBox.contains(lastTouchDownPointX, 
						lastTouchDownPointY) && pauseGoTitleButtonCriticalBox.contains(
						currentPointX, currentPointY))
				{
					canvas.drawBitmap(pauseGoTitleButtonClicked, 0, pauseGoTitleButtonStartYcoor, null);
				}
				else
				{
					canvas.drawBitmap(pauseGoTitleButton, 0, pauseGoTitleButtonStartYcoor, null);
				}				
				
				if(isAnythingTouching && pauseCloseButtonCriticalBox.contains(lastTouchDownPointX, 
						lastTouchDownPointY) && pauseCloseButtonCriticalBox.contains(
							currentPointX, currentPointY))
				{
					canvas.drawBitmap(pauseCloseButtonClicked, 0, pauseCloseButtonStartYcoor, null);
				}
				else
				{
					canvas.drawBitmap(pauseCloseButton, 0, pauseCloseButtonStartYcoor, null);
				}				
			}
		}
		
		if(upper.isDebugMode()) {
			DipPaint DebugPaint = new DipPaint(canvas.getDpi());
			DebugPaint.setColor(Color.BLACK);
			DebugPaint.setTextSize(13f);
			
			canvas.drawText("clicked = " + (isAnythingTouching ? 1 : 0) 
					+ ", coor = (" + lastTouchDownPointX + ", " + lastTouchDownPointY + ")", 26f, 515f, DebugPaint);
			canvas.drawText("currentCoor = (" + currentPointX + ", " + currentPointY + ")", 26f, 528f, DebugPaint);
		}
	}

	/**
	 * Time advances only in normal phase, so the pause menu and the clear screen freeze the clock.
	 */
	@Override
	public void Update(float dt) {
		if(phase == Phase.normal)
			elapsedTime += dt;
	}
	
	/**
	 * Records the press point and resets the drag. In normal phase, a press on the board looks
	 * along the four directions for the empty slot and, if it finds it, grabs the run of tiles
	 * from the pressed cell up to the gap.
	 */
	@Override
	public boolean onTouchDown(float x, float y) {
		isAnythingTouching = true;
			
		lastTouchDownPointX = x;
		currentPointX = x;
		lastTouchDownPointY = y;
		currentPointY = y;
		touchDx = 0;
		touchDy = 0;
		
		if(phase == Phase.normal)
		{
			if(x > toXoffset && x < toXoffset + blockUnit * blockXcount &&
				y > toYoffset && y < toYoffset + blockUnit * blockYcount)
			{
				// Cell under the finger. For example, x = 100 gives (100 - 5.33) / 66.67 = 1.42,
				// so column 1.
				int pressedX = (int)((x - toXoffset) / blockUnit);
				int pressedY = (int)((y - toYoffset) / blockUnit);
				// Distances 1 to 6 reach any cell in the same row or column, since the grid is at
				// most 7 cells long. Distance 0 is never tested, so pressing the empty slot itself
				// grabs nothing.
				for(int distance = 1; distance < blockYcount; ++distance)
				{
					for(int dir = 0; dir < 4; ++dir)
					{
						// There is a single empty slot, so at most one direction and distance can
						// match.
						if(
							0 <= pressedX + patternDirX[dir] * distance &&
							pressedX + patternDirX[dir] * distance < blockXcount &&
							0 <= pressedY + patternDirY[dir] * distance &&  
							pressedY + patternDirY[dir] * distance < blockYcount &&
							pattern[(pressedX + patternDirX[dir] * distance) + (pressedY + patternDirY[dir] * distance) * blockXcount] == 
							blockCount - 1
						)
						{
							touchState = TouchState.touchBlock;
							touchedBlock = pressedX + pressedY * blockXcount;
							touchBlockPattern = dir;
							touchBlockDistance = distance;
						}
					}
				}
				
				// Board presses return here, so the preview box is only checked for presses off
				// the board.
				return false;
			}
			if(viewAllBox.contains(x, y))
				touchState = TouchState.touchViewAll;
		}
		else if(phase == Phase.pause)
		{
			
		}
		return false;
	}

	/**
	 * Tracks the finger and, for a grabbed run, clamps the drag so the tiles move only toward the
	 * gap and by at most one cell.
	 */
	@Override
	public boolean onTouchMove(float x, float y) {
		
		currentPointX = x;
		currentPointY = y;
		
		if(touchState == TouchState.touchBlock)
		{
			touchDx = x - lastTouchDownPointX;
			touchDy = y - lastTouchDownPointY;
			
			// Both checks on an axis run when that direction component is 0, which pins the axis
			// to 0. Direction 0 (up), for example, forces touchDx to 0 and keeps touchDy within
			// [-blockUnit, 0].
			if(patternDirX[touchBlockPattern] <= 0)
			{
				touchDx = Math.max(touchDx, patternDirX[touchBlockPattern] * blockUnit);
				touchDx = Math.min(touchDx, 0f);
			}
			
			if(patternDirX[touchBlockPattern] >= 0)
			{
				touchDx = Math.min(touchDx, patternDirX[touchBlockPattern] * blockUnit );
				touchDx = Math.max(touchDx, 0f);
			}
			
			if(patternDirY[touchBlockPattern] <= 0)
			{
				touchDy = Math.max(touchDy, patternDirY[touchBlockPattern] * blockUnit);
				touchDy = Math.min(touchDy, 0f);
			}
			
			if(patternDirY[touchBlockPattern] >= 0)
			{
				touchDy = Math.min(touchDy, patternDirY[touchBlockPattern] * blockUnit);
				touchDy = Math.max(touchDy, 0f);
			}
		}		

		return false;
	}
	
	/**
	 * Finishes the press according to its state: ends a preview, commits or drops a slide, or
	 * handles a tap on the menu, pause or clear buttons. A tap counts only when both the down
	 * point and the release point lie inside the same box.
	 */
	@Override
	public boolean onTouchUp(float x, float y) {
		
		if(touchState == TouchState.touchViewAll)
		{
			synchronized(touchState)
			{
				touchState = TouchState.noTouch;
			}
		}
		else if(touchState == TouchState.touchBlock)
		{
			synchronized(touchState)
			{
				// A slide commits only when dragged past half a cell. Because onTouchMove confined
				// the drag to the grabbed direction, only that direction's test can pass, so
				// targetDir ends up as either -1 or touchBlockPattern.
				int targetDir = -1;
				
				if(touchDy < -blockUnit / 2f)
					targetDir = 0;
				if(touchDx > blockUnit / 2f)
					targetDir = 1;
				if(touchDy > blockUnit / 2f)
					targetDir = 2;
				if(touchDx < -blockUnit / 2f)
					targetDir = 3;
				
				if(targetDir != -1)
				{
					// Shifts from the gap end backwards so each value is copied before it is
					// overwritten. For touched cell 0 moving right with distance 2: pattern[2] =
					// pattern[1], then pattern[1] = pattern[0], then cell 0 becomes the gap.
					for(int i = touchBlockDistance; i > 0; --i)
					{
						final int from = touchedBlock + patternDirX[targetDir] * (i - 1) + patternDirY[targetDir] * (i - 1) * blockXcount;
						final int to = touchedBlock + patternDirX[targetDir] * (i) + patternDirY[targetDir] * (i) * blockXcount; 
						pattern[to] = pattern[from];
					}
					
					pattern[touchedBlock] = blockCount - 1;
					
					movement += 1;
				}
				
				touchState = TouchState.noTouch;
			}
			
			// Runs outside the lock after every release of a grabbed run, including drags that did
			// not commit.
			if(ClearCheck())
				phase = Phase.clear;
		}
		else if(isAnythingTouching && phase == Phase.normal)
		{	
			if(menuButtonBox.contains(lastTouchDownPointX, lastTouchDownPointY) &&
					menuButtonBox.contains(x, y) && 
					phase == Phase.normal)
				phase = Phase.pause;
		}
		else if(isAnythingTouching && phase == Phase.pause)
		{
			if(pauseRestartButtonCriticalBox.contains(lastTouchDownPointX, 
					lastTouchDownPointY) &&  pauseRestartButtonCriticalBox.contains(
					x, y))
			{
				// Clearing isInit makes Init reshuffle and reset time and moves; Init also sets
				// the phase back to normal.
				isInit = false;
				synchronized(touchState) {
					Init();
				}
			}
			else if(pauseGoTitleButtonCriticalBox.contains(lastTouchDownPointX, 
					lastTouchDownPointY) && pauseGoTitleButtonCriticalBox.contains(
					x, y))
			{
				upper.DestroySon();
			}
			else if(pauseCloseButtonCriticalBox.contains(lastTouchDownPointX, 
					lastTouchDownPointY) && pauseCloseButtonCriticalBox.contains(
						x, y))
			{
				phase = Phase.normal;
			}
		}
		else if(isAnythingTouching && phase == Phase.clear)
		{
			if(clearRestartButtonCriticalBox.contains(lastTouchDownPointX, 
					lastTouchDownPointY) &&  clearRestartButtonCriticalBox.contains(
					x, y))
			{
				isInit = false;
				synchronized(touchState) {
					Init();
				}
			}
			else if(clearGoTitleButtonCriticalBox.contains(lastTouchDownPointX, 
					lastTouchDownPointY) && clearGoTitleButtonCriticalBox.contains(
					x, y))
			{
				upper.DestroySon();
			}
		}
		
		// Cleared last so that every branch above can still see that this release ends a real
		// press.
		isAnythingTouching = false;

		return false;
	}
	
	/**
	 * Solved when every cell holds its own tile index, which also puts the gap back in the last
	 * cell.
	 */
	private boolean ClearCheck()
	{
		for(int i = 0; i < blockCount; ++i)
		{
			if(pattern[i] != i)
				return false;
		}
		return true;
	}
	
	/**
	 * Draws one cell: the source square of tile (bitmapX, bitmapY) scaled from orgBlockUnit pixels
	 * to blockUnit on screen, its number overlay and a black outline. The bottom-right tile is the
	 * gap and is filled with pink instead.
	 */
	private void drawPuzzle(DipCanvas canvas, int bitmapX, int bitmapY, int canvasX, int canvasY)
	{
		final Rect from = new Rect((int)(bitmapX * orgBlockUnit), (int)(bitmapY * orgBlockUnit), 
								(int)((bitmapX + 1) * orgBlockUnit), (int)((bitmapY + 1) * orgBlockUnit));
		final RectF to = new RectF(canvasX * blockUnit, canvasY * blockUnit, 
				(canvasX + 1) * blockUnit, (canvasY + 1) * blockUnit);
		to.offset(toXoffset, toYoffset);
		final DipPaint paint = new DipPaint(canvas.getDpi());
		
		if(bitmapX == blockXcount - 1 && bitmapY == blockYcount - 1)
		{
			paint.setColor(Color.rgb(255, 78, 138));
			canvas.drawRect(to, paint);
		}
		else
		{
			canvas.drawBitmap(puzzleOriginal, from, to, null);
			// The overlay index equals the tile index y * 4 + x, which is in the range 0..26 here
			// because tile 27 took the other branch.
			canvas.drawBitmap(blockNumber.get(bitmapY * blockXcount + bitmapX), to.left, to.top, null);
		}
		paint.setColor(Color.BLACK);

		canvas.drawLine(to.left, to.top, to.right, to.top, paint);
		canvas.drawLine(to.left, to.top, to.left, to.bottom, paint);
		canvas.drawLine(to.left, to.bottom, to.right, to.bottom, paint);
		canvas.drawLine(to.right, to.top, to.right, to.bottom, paint);
	}
	
	/**
	 * Draws a grabbed run in two passes. First it paints the run's cells as outlined gaps, hiding
	 * the tiles OnDraw already drew there; then it redraws those tiles shifted by the drag offset.
	 * The run covers the pressed cell and the cells toward the gap, but not the gap itself.
	 */
	private void drawPuzzleMovable(DipCanvas canvas)
	{
		for(int i = 0; i < touchBlockDistance; ++i)
		{
			// Cell i steps from the pressed cell in the grabbed direction. For example, touched
			// cell 5 moving down (dir 2) with i = 1 gives cell 9, column 1, row 2.
			final int canvasX = (touchedBlock + patternDirX[touchBlockPattern] * i + patternDirY[touchBlockPattern] * i * blockXcount) % 
					blockXcount;				
			final int canvasY = (touchedBlock + patternDirX[touchBlockPattern] * i + patternDirY[touchBlockPattern] * i * blockXcount) / 
					blockXcount;
			final DipPaint paint = new DipPaint(canvas.getDpi());
			paint.setColor(Color.rgb(255, 78, 138));
			canvas.drawRect(new RectF(toXoffset + canvasX * blockUnit, toYoffset + canvasY * blockUnit, 
					toXoffset + (canvasX + 1) * blockUnit, toYoffset + (canvasY + 1) * blockUnit), paint);
			
			paint.setColor(Color.BLACK);
			
			final RectF to = new RectF(canvasX * blockUnit, canvasY * blockUnit, 
					(canvasX + 1) * blockUnit, (canvasY + 1) * blockUnit);
			to.offset(toXoffset, toYoffset);
			canvas.drawLine(to.left, to.top, to.right, to.top, paint);
			canvas.drawLine(to.left, to.top, to.left, to.bottom, paint);
			canvas.drawLine(to.left, to.bottom, to.right, to.bottom, paint);
			canvas.drawLine(to.right, to.top, to.right, to.bottom, paint);
		}
		
		// Runs after all the gap fills so that no moved tile is covered by a later cell's fill.
		for(int i = 0; i < touchBlockDistance; ++i)
		{
			final int bitmapX = pattern[touchedBlock + patternDirX[touchBlockPattern] * i + 
										patternDirY[touchBlockPattern] * i * blockXcount] % blockXcount;
			final int bitmapY = pattern[touchedBlock + patternDirX[touchBlockPattern] * i + 
										patternDirY[touchBlockPattern] * i * blockXcount] / blockXcount;
			
			final int canvasX = (touchedBlock + patternDirX[touchBlockPattern] * i + patternDirY[touchBlockPattern] * i * blockXcount) % 
					blockXcount;				
			final int canvasY = (touchedBlock + patternDirX[touchBlockPattern] * i + patternDirY[touchBlockPattern] * i * blockXcount) / 
					blockXcount;
			
			final DipPaint paint = new DipPaint(canvas.getDpi());
			paint.setColor(Color.BLACK);
			final Rect from = new Rect((int)(bitmapX * orgBlockUnit), (int)(bitmapY * orgBlockUnit), 
					(int)((bitmapX + 1) * orgBlockUnit), (int)((bitmapY + 1) * orgBlockUnit));
			final RectF to = new RectF(canvasX * blockUnit, canvasY * blockUnit, 
					(canvasX + 1) * blockUnit, (canvasY + 1) * blockUnit);			
			to.offset(toXoffset, toYoffset);
				
			// Shifts by the clamped drag, at most one cell toward the gap.
			to.offset(touchDx, touchDy);
			
			canvas.drawBitmap(puzzleOriginal, from, to, null);
			canvas.drawBitmap(blockNumber.get(bitmapY * blockXcount + bitmapX), to.left, to.top, null);
			
			canvas.drawLine(to.left, to.top, to.right, to.top, paint);
			canvas.drawLine(to.left, to.top, to.left, to.bottom, paint);
			canvas.drawLine(to.left, to.bottom, to.right, to.bottom, paint);
			canvas.drawLine(to.right, to.top, to.right, to.bottom, paint);
		}
	}
	
	/**
	 * Back toggles between play and the pause menu and changes nothing on the clear screen; it
	 * always reports the press as handled.
	 */
	@Override
	public boolean onBackPressed()
	{
		if(phase == Phase.normal)
			phase = Phase.pause;
		else if(phase == Phase.pause)
			phase = Phase.normal;
		return true;
	}
	
}
