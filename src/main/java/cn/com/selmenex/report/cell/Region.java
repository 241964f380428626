/*
 * Stores a rectangle by its four edges; the constructor and set reorder the edges so that top is
 * at most bottom and left at most right.
 */
package cn.com.selmenex.report.cell;

import java.io.Serializable;

public class Region implements Serializable{
	public int right = 0;
	public int bottom = 0;
	public int left = 0;
	public int top = 0;
	public Region(int f_top, int f_left, int f_bottom, int f_right)
	{
		set (f_top, f_left, f_bottom, f_right);
	}
	public int getBottom() {
		return bottom;
	}
	public int getLeft() {
		return left;
	}
	public int getRight() {
		return right;
	}
	public int getTop() {
		return top;
	}	
	/**
	 * Swapped corners are accepted: set(5, 4, 2, 1) gives top 2, bottom 5, left 1 and right 4.
	 */
	public void set (int f_top, int f_left, int f_bottom, int f_right)
	{
		top = f_top<=f_bottom?f_top:f_bottom;
		bottom = f_top<=f_bottom?f_bottom:f_top;
		left = f_left<=f_right?f_left:f_right;
		right = f_left<=f_right?f_right:f_left;
	}
}
