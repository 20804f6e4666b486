/*
 * Orders line segments by the angle, around a fixed center, of each segment's endpoint nearest
 * that center, and hands that angle comparison to a PointsCompare built once from the center.
 */
package com.drabevan.app.graphics;

import android.graphics.PointF;

import java.util.Comparator;

public class LinesCompare implements Comparator<LineF> {
	public PointF center;

	private final PointsCompare mPointsCompare;
	
	public LinesCompare(PointF center) {
		super();		
		this.center = center;
		mPointsCompare = new PointsCompare(this.center);
	}
	
	@Override
	public int compare(LineF lhs, LineF rhs) {
		PointF lhsPoint = lhs.getPointNearestTo(center);
		PointF rhsPoint = rhs.getPointNearestTo(center);
		return mPointsCompare.compare(lhsPoint, rhsPoint);
	}
}
