/*
 * Wraps an Android Paint, scaling text sizes by the stored density factor while color and alpha
 * pass straight through unchanged.
 */
package com.Lorrefen.Engine;

import android.graphics.Paint;

public class DipPaint
{
	public DipPaint(float dpi)
	{
		this.dpi = dpi;
		paint = new Paint();
	}
	
	Paint paint;
	float dpi;
	
	public Paint getPaint(){return paint;}
	
	public void setColor(int color)
	{
		paint.setColor(color);
	}
	
	public void setAlpha(int a)
	{
		paint.setAlpha(a);
	}
	
	public void setTextSize(float textSize)
	{
		// For example, a dpi of 2.0 turns a requested size of 12 into 24.
		paint.setTextSize(textSize*dpi);
	}
}
