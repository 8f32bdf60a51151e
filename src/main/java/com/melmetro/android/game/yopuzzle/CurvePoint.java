package com.melmetro.android.game.yopuzzle;

/**
 * A corner of the piece grid, with the edges that leave it rightwards (horizontal) and downwards
 * (vertical): the side their tabs stand out to (+1 or -1, 0 for a straight border edge) and their
 * tab shape.
 */
public class CurvePoint {
	public float x;
	public float y;
	public int horizontalShift;
	public int horizontalShape;
	public int verticalShift;
	public int verticalShape;
}
