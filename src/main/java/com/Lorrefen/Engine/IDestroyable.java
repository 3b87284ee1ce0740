/*
 * Lets a game close the host activity or read the debug flag.
 */
package com.Lorrefen.Engine;

public interface IDestroyable
{
	public void DestroySon();
	public boolean isDebugMode();
}
