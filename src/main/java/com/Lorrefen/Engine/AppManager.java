/*
 * Holds the engine's screen and resource data in a lazily created singleton. Init is called from
 * the view's constructor. It reads the display size and fixes a logical coordinate space with one
 * fixed side. DipCanvas and touch handling reach that space through getDpi. getBitmap scales
 * drawables by the same factor, so art keeps its proportion. Every getter returns zero or null
 * until Init has run.
 */
package com.Lorrefen.Engine;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.WindowManager;

public class AppManager
{
	private LorrefenView lorrefenView;
	private Resources resources;
	
	private int pixelWidth;
	private int pixelHeight;
	private float width;
	private float height;
	private float dpi;
	private float forceMultiply;
	private final float fixedWidth = 320;
	private final float fixedHeight = 480;
	
	private Activity activity;
	
	public void Init(LorrefenActivity activity, LorrefenView lorrefenView)
	{
		this.activity = activity;
		this.lorrefenView = lorrefenView;
		
		resources = lorrefenView.getResources();
		Display display = ((WindowManager)lorrefenView.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		pixelWidth = display.getWidth();
		pixelHeight = display.getHeight();
		
		// Screens at least 1.5 times taller than wide fix width at 320: 480x854 gives dpi 1.5 and
		// height about 569.3. Other screens fix height at 480: 600x800 gives dpi about 1.667 and
		// width 360.
		float rate = ((float)pixelHeight)/ pixelWidth;
		
		if(rate >= 1.5f)
		{
			width = fixedWidth;
			dpi =  pixelWidth / width;
			height = pixelHeight / dpi;
			// Relates engine pixels per unit to system density, so with dpi 1.5 and density 1.5
			// bitmaps keep their size.
			forceMultiply = dpi / lorrefenView.getResources().getDisplayMetrics().density;
		}
		else
		{
			height = fixedHeight;
			dpi = pixelHeight / height;
			width = pixelWidth / dpi;
			forceMultiply = dpi / lorrefenView.getResources().getDisplayMetrics().density;
		}
	}
	
	public LorrefenView getLorrefenView() {
		return lorrefenView;
	}

	public Resources getResources() {
		return resources;
	}
	
	public Activity getActivity(){
		return activity;
	}

	public int getPixelWidth() {
		return pixelWidth;
	}

	public int getPixelHeight() {
		return pixelHeight;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getFixedWidth() {
		return fixedWidth;
	}

	public float getFixedHeight() {
		return fixedHeight;
	}

	public float getDpi() {
		return dpi;
	}
	
	public float getForceMultiply()
	{
		return forceMultiply;
	}
	
	public Bitmap getBitmap(int drawable)
	{
		return getBitmap(drawable, 1.0f);
	}
	
	public Bitmap getBitmap(int drawable, float size)
	{	
		// The cast throws unless the drawable is a BitmapDrawable; a 100px bitmap with
		// forceMultiply 2 and size 0.5 stays 100px.
		Bitmap before = ((BitmapDrawable)getResources().getDrawable(drawable)).getBitmap();
		return Bitmap.createScaledBitmap(before, (int)(before.getWidth()*forceMultiply*size), (int)(before.getHeight()*forceMultiply*size), true);
	}
	
	public static AppManager getInstance()
	{
		if(s_instance == null) s_instance = new AppManager();		
		return s_instance;
	}
	
	public AppManager()
	{}
	
	private static AppManager s_instance;
}
