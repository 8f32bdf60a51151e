package com.melmetro.android.game.yopuzzle;

/**
 * The outline of one piece: its four corners and the style of its horizontal and vertical edges.
 */
public class BorderSegment {
	public CurvePoint topLeft;
	public CurvePoint topRight;
	public CurvePoint bottomRight;
	public CurvePoint bottomLeft;
	public int horizontalStyle;
	public int verticalStyle;
}
