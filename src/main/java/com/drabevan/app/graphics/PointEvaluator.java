package com.drabevan.app.graphics;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

/**
 * This evaluator can be used to perform type interpolation between <code>PointF</code> values.
 */
public class PointEvaluator implements TypeEvaluator<PointF> {

	/**
	 * One shared instance; it keeps no state.
	 */
	public static PointEvaluator instance = new PointEvaluator();

	private PointEvaluator() {}

	@Override
	public PointF evaluate(float fraction, PointF startValue, PointF endValue) {
		// A new PointF each call: models keep the point they are given, and the end value is
		// often a seat position that must not move with them.
		return new PointF(startValue.x + (endValue.x - startValue.x) * fraction,
				startValue.y + (endValue.y - startValue.y) * fraction);
	}
}
