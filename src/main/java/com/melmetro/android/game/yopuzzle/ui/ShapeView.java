/*
 * Draws the white outline of a grid of puzzle pieces in a fixed square view. updateLayout asks
 * CurveBuilder for the piece segments and clears the cached Path. The next onDraw rebuilds the
 * Path from those segments and later draws reuse it. Both methods share the view's lock, so layout
 * changes may come from another thread.
 */
package com.melmetro.android.game.yopuzzle.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.View;

import com.melmetro.android.game.yopuzzle.BorderSegment;
import com.melmetro.android.game.yopuzzle.CurveBuilder;
import com.melmetro.android.game.yopuzzle.CurvePoint;
import com.melmetro.android.game.yopuzzle.GameConstants;

import java.util.ArrayList;

public class ShapeView extends View {

	protected CurveBuilder m_curveBuilder = new CurveBuilder();

	private final Path m_path = new Path();
	private final Paint m_paint = new Paint();

	private ArrayList<BorderSegment> m_segmentArray;

	/**
	 * Square side in pixels, set from the screen width in the constructor and reported by
	 * onMeasure.
	 */
	private int m_width = -1, m_height = -1;
	private int m_offsetX, m_offsetY;
	private int m_depth = 0;
	private int m_style = 0;

	public ShapeView(Context c) {
		super(c);

		m_offsetX = m_offsetY = GameConstants.defaultOffset;

		if (m_width == -1 || m_height == -1) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int screenOrientation = getResources().getConfiguration().orientation;
			// For example, a 1080-pixel-wide screen in portrait gives a 540-pixel square, and 324
			// in landscape.
			final float scale = (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 0.3f : 0.5f;
			m_width = m_height = (int) (dm.widthPixels * scale);
		}
	}

	private void drawSegments(Canvas canvas, Paint paint,
			ArrayList<BorderSegment> segments, int depth) {

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2f);
		paint.setAntiAlias(true);
		paint.setColor(0xccffffff);

		// The path is built only while it is empty, and updateLayout resets it. Repeated draws
		// therefore skip the curve building.
		if (m_path.isEmpty()) {
			final int nSeg = segments.size();
			for (int i = 0; i < nSeg; ++i) {
				BorderSegment s = segments.get(i);
				CurvePoint from, to;

				// Each piece is traced clockwise. Every horizontal edge takes its shift and shape
				// from its left corner, and every vertical edge from its top corner. The shift is
				// negated when the edge is walked forward and kept as is when walked backward.
				from = s.topLeft;
				m_path.moveTo(from.x, from.y);

				// segment 1
				to = s.topRight;
				m_curveBuilder.appendCurve(m_path, depth, from.x, from.y, to.x, to.y,
						-from.horizontalShift, from.horizontalShape, s.horizontalStyle);

				// segment 2
				from = s.topRight;
				to = s.bottomRight;
				m_curveBuilder.appendCurve(m_path, depth, from.x, from.y, to.x, to.y,
						-from.verticalShift, from.verticalShape, s.verticalStyle);

				// segment 3
				from = s.bottomRight;
				to = s.bottomLeft;
				m_curveBuilder.appendCurve(m_path, depth, from.x, from.y, to.x, to.y,
						to.horizontalShift, to.horizontalShape, s.horizontalStyle);

				// segment 4
				from = s.bottomLeft;
				to = s.topLeft;
				m_curveBuilder.appendCurve(m_path, depth, from.x, from.y, to.x, to.y,
						to.verticalShift, to.verticalShape, s.verticalStyle);

				// Closing each piece makes it a separate contour of the one shared path.
				m_path.close();
			}
		}
		canvas.drawPath(m_path, paint);
	}

	/**
	 * Rebuilds the segments at the fixed view size with the new offsets, depth and style.
	 * Resetting the path then forces onDraw to rebuild it.
	 */
	public synchronized void updateLayout(int offsetX, int offsetY, final int depth, final int style) {
		m_offsetX = offsetX;
		m_offsetY = offsetY;
		m_depth = depth;
		m_style = style;

		m_segmentArray = m_curveBuilder.buildSegments(m_width, m_height, offsetX, offsetY, null, m_depth, m_style);
		m_path.reset();
		// postInvalidate, and the lock that onDraw shares, let this be called off the UI thread.
		postInvalidate();
	}

	@Override
	public synchronized void onDraw(Canvas canvas) {
		drawSegments(canvas, m_paint, m_segmentArray, m_depth);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view always measures to its fixed square, whatever the parent's constraints.
		setMeasuredDimension(m_width, m_height);
	}
}
