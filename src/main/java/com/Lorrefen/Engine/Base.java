/*
 * Scene contract driven by LorrefenView: Init once on the render thread, then Update and OnDraw
 * each frame, with touches in logical units; accDt holds total elapsed seconds.
 */
package com.Lorrefen.Engine;

public abstract class Base
{
	public abstract void Init(); // called only by LorrefenView
	public abstract void Update(float dt);
	public abstract void OnDraw(DipCanvas dipCanvas);
	public abstract void Destroy();
	public abstract boolean onBackPressed();
	public abstract boolean onTouchDown(float x,float y);
	public abstract boolean onTouchMove(float x,float y);
	public abstract boolean onTouchUp(float x,float y);
	
	public final void setAccDt(float dt){accDt = dt;}
	public final float getAccDt(){return accDt;}
	
	float accDt = 0.0f;
}
