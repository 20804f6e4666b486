/*
 * Declares a static factory taking a seat model whose declared result is an Animator.
 */
package com.drabevan.app.animations;

import android.animation.Animator;

import com.drabevan.app.models.SeatModel;

public class ChangeSeatStateAnimation {

	public static Animator create (final SeatModel seatModel) {
		//TODO implement
		return null;
	}
}
