/*
 * Orders points by their angle around a center point. The instance compare hands off to
 * compareATan, which compares the atan2 angles of each point's offset from the center. The static
 * compare instead ranks points by their side of the center's vertical line, then by cross product.
 */
package com.drabevan.app.graphics;

import android.graphics.PointF;

import java.util.Comparator;

public class PointsCompare implements Comparator<PointF> {
	public PointF center;
	
	public PointsCompare(PointF center) {
		super();
		this.center = center;
	}

	@Override
	public int compare(PointF lhs, PointF rhs) {
		return compareATan(lhs, rhs, center);
	}

	public static int compare(PointF a, PointF b, PointF center) {

        if (a.x - center.x >= 0 && b.x - center.x < 0)
            return -1;
        if (a.x - center.x < 0 && b.x - center.x >= 0)
            return 1;
        if (a.x - center.x == 0 && b.x - center.x == 0) {
            if (a.y - center.y >= 0 || b.y - center.y >= 0)
                return (int)(a.y - b.y);
            return (int)(b.y - a.y);
        }

        // compute the cross product of vectors (center -> a) x (center -> b)
        float det = (a.x - center.x) * (b.y - center.y) - (b.x - center.x) * (a.y - center.y);
        return -(int)det;
    }
	
	public static int compareATan(PointF p1, PointF p2, PointF center) {

        double a1 = Math.atan2(p1.y - center.y, p1.x - center.x) + Math.PI/2;
        double a2 = Math.atan2(p2.y - center.y, p2.x - center.x) + Math.PI/2;
       
        // Both angles get the same PI/2 shift, which cancels here, so only the atan2 order over
        // -PI to PI decides the result.
        double diff = a1 - a2;

        if (diff ==0) {
            return 0;
        }

        return diff < 0 ? -1 : 1;
    }
}
