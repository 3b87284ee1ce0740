/*
 * Hosts the engine in a full-screen, title-less, portrait window that stays lit, with a
 * LorrefenView as its whole content. Back and menu keys reach the game first.
 */
package com.Lorrefen.Engine;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class LorrefenActivity extends Activity {
	LorrefenView lorrefenView;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		lorrefenView = new LorrefenView(this);
        setContentView(lorrefenView);
    }
    
    @Override
    public void onBackPressed()
    {
    	// When the game does not consume back, default handling finishes the activity.
    	if(lorrefenView.onBackPressed() == false)
    	{	
    		super.onBackPressed();
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if(keyCode == KeyEvent.KEYCODE_MENU)
    	{
    		if(lorrefenView.onBackPressed() == true) return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
}
