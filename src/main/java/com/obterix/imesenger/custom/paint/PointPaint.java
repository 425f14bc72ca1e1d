package com.obterix.imesenger.custom.paint;

/**
 * One recorded finger point. x and y are fractions of the view's width and height, so a drawing
 * replays at any view size.
 */
public class PointPaint {
	public float x;
	public float y;
	public int color;
	// true for the first point of a stroke
	public boolean newLine;

	/**
	 * Stores the values as given; nothing here checks that x and y lie in 0..1.
	 */
	public PointPaint(float x, float y, int color, boolean newLine) {
		this.x = x;
		this.y = y;
		this.color = color;
		this.newLine = newLine;
	}
}
