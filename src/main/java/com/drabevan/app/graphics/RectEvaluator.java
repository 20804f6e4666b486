package com.drabevan.app.graphics;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

/**
 * This evaluator can be used to perform type interpolation between <code>Rect</code> values.
 */
public class RectEvaluator implements TypeEvaluator<Rect> {

	@Override
	public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
		// A new Rect each call, so neither input is ever modified.
		return new Rect(startValue.left + (int) ((endValue.left - startValue.left) * fraction),
				startValue.top + (int) ((endValue.top - startValue.top) * fraction),
				startValue.right + (int) ((endValue.right - startValue.right) * fraction),
				startValue.bottom + (int) ((endValue.bottom - startValue.bottom) * fraction));
	}
}
