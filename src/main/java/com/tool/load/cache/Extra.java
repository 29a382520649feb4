/*
 * Holds width, heigth and position; the two-int constructor leaves position at zero.
 */
package com.tool.load.cache;

public class Extra {
	public int width;
	public int heigth;
	public int position;
	
	public Extra(){}
	
	public Extra(int w,int h)
	{
		width = w;
		heigth = h;
	}
}
