/*
 * Holds a line segment as two mutable endpoints and returns whichever endpoint has the smaller
 * Utils.squareDistance to a given point.
 */
package com.drabevan.app.graphics;

import android.graphics.PointF;

import com.drabevan.app.Utils;

public class LineF {
	public PointF p1;
	public PointF p2;

	public LineF() {
		this(new PointF(), new PointF());
	}
	
	public LineF(PointF p1, PointF p2) {
		this.p1 = p1;
		this.p2 = p2;
	}
	
	public PointF getPointNearestTo(PointF point) {
		// The comparison is strict, so equal distances return p2.
		if( Utils.squareDistance(p1, point) < Utils.squareDistance(p2, point) ) {
			return p1;
		}
		
		return p2;
	}
	
	@Override
	public String toString() {
		return p1 + " - " + p2; 
	}
}
