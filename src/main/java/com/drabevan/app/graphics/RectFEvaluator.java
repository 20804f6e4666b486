/*
 * Interpolates linearly between two RectF values for Android property animations, through one
 * shared instance since the constructor is private.
 */
package com.drabevan.app.graphics;

import android.animation.TypeEvaluator;
import android.graphics.RectF;

/**
 * This evaluator can be used to perform type interpolation between <code>RectF</code> values. 
 */
public class RectFEvaluator implements TypeEvaluator<RectF> {
	
	public static RectFEvaluator instance = new RectFEvaluator(); 	
	
	private RectFEvaluator() {}

	@Override
	public RectF evaluate(float fraction, RectF startValue, RectF endValue) {
		// Each edge moves by fraction of its change: a left edge going from 0 to 100 gives 25 at
		// fraction 0.25. Each call returns a new RectF.
		float left = startValue.left + (endValue.left - startValue.left) * fraction;
		float right = startValue.right + (endValue.right - startValue.right) * fraction;
		float top = startValue.top + (endValue.top - startValue.top) * fraction;
		float bottom = startValue.bottom + (endValue.bottom - startValue.bottom) * fraction;
        
        return new RectF(left, top, right, bottom);
	}
}
