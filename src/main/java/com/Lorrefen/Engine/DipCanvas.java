/*
 * Wraps an Android Canvas so callers draw in logical units: each method adds the offsets to the
 * coordinates and multiplies by dpi before calling the real canvas. The offsets are logical units
 * too, so LorrefenView divides its pixel margins by dpi first.
 */
package com.Lorrefen.Engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class DipCanvas
{
	public DipCanvas(Canvas canvas, float dpi, float xOffset, float yOffset)
	{
		this.canvas = canvas;
		this.dpi = dpi;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}
	
	Canvas canvas;
	float dpi;
	float xOffset;
	float yOffset;
	
	public Canvas getCanvas(){return canvas;}
	public float getDpi(){return dpi;}
	
	public void drawBitmap (Bitmap bitmap, Rect src, RectF dst, DipPaint paint)
	{
		RectF ldst = null;
		Paint ldip = null;
		
		// Only the destination is mapped; src stays in bitmap pixels and a null dst passes through
		// as null. With dpi 1.5, xOffset 20 and left 10, the left edge lands at 45 px.
		if(dst != null){
			ldst = new RectF(
				(dst.left+xOffset)*dpi,
				(dst.top+yOffset)*dpi,
				(dst.right+xOffset)*dpi,
				(dst.bottom+yOffset)*dpi
			);
		}
		
		if(paint != null){
			ldip = paint.getPaint();
		}
		
		canvas.drawBitmap(bitmap, src, ldst, ldip);
	}
	
	public void drawBitmap(Bitmap bitmap, float left, float top, DipPaint paint)
	{
		Paint ldip = null;
		if(paint != null){
			ldip = paint.getPaint();
		}
		
		// The bitmap is not scaled here; only its top-left corner is mapped.
		canvas.drawBitmap(bitmap
				,((left+xOffset)*dpi)
				, ((top+yOffset)*dpi)
				, ldip);
	}
	
	public void drawText(String text, float x, float y, DipPaint paint)
	{
		Paint ldip = null;
		if(paint != null){
			ldip = paint.getPaint();
		}
		
		canvas.drawText(text
				,((x+xOffset)*dpi)
				, ((y+yOffset)*dpi)
				, ldip);
	}
	
	public void drawLine(float startX, float startY, float stopX, float stopY, DipPaint paint)
	{
		canvas.drawLine
		(
			(startX+xOffset)*dpi,
			(startY+yOffset)*dpi,
			(stopX+xOffset)*dpi,
			(stopY+yOffset)*dpi,
			paint.getPaint()
		);
	}
	
	public void drawRect(RectF rect, DipPaint paint)
	{
		if(rect != null){
			rect = new RectF
			(
				(rect.left+xOffset)*dpi,
				(rect.top+yOffset)*dpi,
				(rect.right+xOffset)*dpi,
				(rect.bottom+yOffset)*dpi	
			);
		}
		canvas.drawRect(rect, paint.getPaint());
	}
}
