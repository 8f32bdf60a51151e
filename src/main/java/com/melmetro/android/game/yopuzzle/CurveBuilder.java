package com.melmetro.android.game.yopuzzle;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.Random;

/**
 * Cuts a width x height board into cols x rows pieces and draws their edges, each inner edge with
 * depth tabs (0: straight).
 */
public class CurveBuilder {
	private static final int SHAPES = 3;

	/**
	 * One segment per piece, row by row. Inner edges get a random side and shape from random (a new
	 * one when null); border edges stay straight.
	 */
	public ArrayList<BorderSegment> buildSegments(int width, int height, int cols, int rows,
			Random random, int depth, int style) {
		if (random == null) {
			random = new Random();
		}
		CurvePoint[][] points = new CurvePoint[rows + 1][cols + 1];
		for (int r = 0; r <= rows; r++) {
			for (int c = 0; c <= cols; c++) {
				CurvePoint p = new CurvePoint();
				p.x = (float) width * c / cols;
				p.y = (float) height * r / rows;
				if (r > 0 && r < rows && c < cols) {
					p.horizontalShift = random.nextBoolean() ? 1 : -1;
					p.horizontalShape = random.nextInt(SHAPES);
				}
				if (c > 0 && c < cols && r < rows) {
					p.verticalShift = random.nextBoolean() ? 1 : -1;
					p.verticalShape = random.nextInt(SHAPES);
				}
				points[r][c] = p;
			}
		}
		ArrayList<BorderSegment> segments = new ArrayList<BorderSegment>();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				BorderSegment s = new BorderSegment();
				s.topLeft = points[r][c];
				s.topRight = points[r][c + 1];
				s.bottomRight = points[r + 1][c + 1];
				s.bottomLeft = points[r + 1][c];
				s.horizontalStyle = style;
				s.verticalStyle = style;
				segments.add(s);
			}
		}
		return segments;
	}

	/**
	 * Adds the edge from (x0, y0) to (x1, y1) to path, which already stands at (x0, y0). Its depth
	 * tabs sit evenly along it and stand out on the left of the way it runs for a positive shift, on
	 * the right for a negative one; they are square for style 1 and round otherwise, and the shape
	 * makes them taller. The same edge run backwards with the shift negated gives the same line.
	 */
	public void appendCurve(Path path, int depth, float x0, float y0, float x1, float y1,
			int shift, int shape, int style) {
		if (depth > 0 && shift != 0) {
			float dx = (x1 - x0) / depth, dy = (y1 - y0) / depth;
			// The tab's height across the edge, as a share of one tab's stretch of it.
			float h = shift * 0.25f * (1 + shape * 0.25f);
			float nx = dy * h, ny = -dx * h;
			for (int k = 0; k < depth; k++) {
				float ax = x0 + dx * (k + 0.3f), ay = y0 + dy * (k + 0.3f);
				float bx = x0 + dx * (k + 0.7f), by = y0 + dy * (k + 0.7f);
				path.lineTo(ax, ay);
				if (style == 1) {
					path.lineTo(ax + nx, ay + ny);
					path.lineTo(bx + nx, by + ny);
					path.lineTo(bx, by);
				} else {
					path.cubicTo(ax + nx * 4 / 3, ay + ny * 4 / 3, bx + nx * 4 / 3, by + ny * 4 / 3, bx, by);
				}
			}
		}
		path.lineTo(x1, y1);
	}
}
