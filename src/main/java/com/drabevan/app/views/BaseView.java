/*
 * Base for single views driven by a BaseModel. The constructor registers the view as the model's
 * listener, and each notification re-reads state through the subclass's updateState, reapplies
 * visibility and schedules a redraw. Subclasses report their size through updateMeasuredDimension,
 * which reruns updateState when the size changes. They place themselves with the updatePosition
 * methods, which turn a target point into the left and top margins of one shared
 * FrameLayout.LayoutParams applied on the UI thread. Visibility changes run directly on the main
 * thread and are posted to it from any other thread.
 */
package com.drabevan.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.BaseModel;
import com.drabevan.app.models.UpdatableModel;

public abstract class BaseView extends View implements UpdatableModel.Listener {
	protected final Context mContext;
	protected final BaseModel mBaseModel;
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	protected final PointF mPosition = new PointF();
	protected final FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Posted rather than run inline so setLayoutParams happens on the UI thread even when a
	 * position is set from a model thread; it reads mLayoutParams when it runs, so it applies
	 * whatever margins are current then.
	 */
	protected final Runnable mUpdateLayoutParamsRunnable = new Runnable() {
		@Override
		public void run() {
			setLayoutParams(mLayoutParams);
		}
	};
	protected int mLastHeight = -1;
	protected int mLastWidth = -1;
	protected PointF mCenter = new PointF();
	/**
	 * Starts at (-1, -1) so the first measure with any real size counts as a change and triggers
	 * updateState.
	 */
	protected Point mLastDimensions = new Point(-1, -1);
	protected Typeface mTypeface;

	public BaseView(Context context, BaseModel baseModel) {
		super(context);

		mContext = context;
		Utils.checkIsNull(baseModel, "baseModel");
		mBaseModel = baseModel;

		baseModel.addListener(this);
		setLayoutParams(mLayoutParams);

		mTypeface = Typeface.create(getResources().getString(
				R.string.font_family), Typeface.NORMAL);

		// Only visibility is set here; subclasses call updateState at the end of their own
		// constructors, once their fields exist.
		updateVisibility();
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	protected void setTextPaint(float textSize) {
		setTextPaint(textSize, Align.CENTER);
	}

	protected void setTextPaint(float textSize, Align align) {
		mPaint.setTypeface(mTypeface);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(1);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(textSize);
		mPaint.setTextAlign(align);
		mPaint.setPathEffect(null);

	}

	@Override
	public void onUpdated() {
		updateState();
		updateVisibility();
		postInvalidate();
	}

	/**
	 * Same as onUpdated but without scheduling a redraw.
	 */
	protected void update() {
		updateState();
		updateVisibility();
	}

	/**
	 * Subclasses must implement this to update their state from their models.
	 */
	protected abstract void updateState();

	protected void updateVisibility() {
		// The view shows only when isVisible is set and isHidden() is false; otherwise it is GONE
		// and takes no layout space.
		updateVisibility(mBaseModel.isVisible && !mBaseModel.isHidden());
	}

	protected void updateVisibility(final boolean isVisible) {
		final Runnable updateVisibilityRunnable = new Runnable() {
			@Override
			public void run() {
				setVisibility(isVisible ? VISIBLE : GONE);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			updateVisibilityRunnable.run(); // If already running on the GUI
											// thread, manipulate the view
											// directly.
		} else {
			post(updateVisibilityRunnable); // Run on the GUI thread.
		}
	}

	/**
	 * Needs to be called by subclasses in their onMeasure() method. Sets the
	 * measured dimension and calls updateState when the dimensions change.
	 */
	protected void updateMeasuredDimension(int measuredWidth,
			int measuredHeight) {
		setMeasuredDimension(measuredWidth, measuredHeight);
		if (mLastDimensions.x != measuredWidth
				|| mLastDimensions.y != measuredHeight) {
			mLastDimensions.set(measuredWidth, measuredHeight);
			updateState();
		}
	}

	/**
	 * Called by a subclass to move the view so that its bottom center lies at
	 * the point provided.
	 */
	synchronized protected void updatePositionToBottom(PointF center) {
		int h = getMeasuredHeight();
		int w = getMeasuredWidth();
		// mCenter caches the anchor inside the view, here the bottom center; a 40 by 20 measured
		// view gives (20, 20).
		if ((h != mCenter.y) || (w / 2f != mCenter.x)) {
			mCenter.set(w / 2f, h);
		}

		// Negating the anchor and translating by the target gives the top-left corner: target
		// (100, 50) with anchor (20, 20) yields (80, 30).
		mPosition.set(mCenter);
		mPosition.negate();
		Utils.translate(mPosition, center);

		updatePosition();
	}

	synchronized protected void updatePositionToCenter(PointF center) {
		int h = getMeasuredHeight();
		int w = getMeasuredWidth();
		// Anchor is the middle of the view; a 40 by 20 view gives (20, 10).
		if ((h / 2f != mCenter.y) || (w / 2f != mCenter.x)) {
			mCenter.set(w / 2f, h / 2f);
		}

		mPosition.set(mCenter);
		mPosition.negate();
		Utils.translate(mPosition, center);

		updatePosition();
	}

	/**
	 * Called by a subclass to update the position of the view.
	 */
	synchronized protected void updatePosition(PointF position) {
		mPosition.set(position);
		updatePosition();
	}

	/**
	 * Synchronized with the other position setters so writes to mPosition and the margins from
	 * different threads do not interleave.
	 */
	synchronized protected void updatePosition() {
		// Casting truncates toward zero, so a position of 80.7 becomes a margin of 80.
		mLayoutParams.leftMargin = (int) mPosition.x;
		mLayoutParams.topMargin = (int) mPosition.y;
		post(mUpdateLayoutParamsRunnable);
	}

}
