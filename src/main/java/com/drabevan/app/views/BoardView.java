/*
 * Draws a dashed rounded outline for each board card slot in one row and keeps the view centered
 * on the board model's center. Its size follows the number of slots, and each model update
 * re-centers it through updatePositionToCenter.
 */
package com.drabevan.app.views;

import static com.drabevan.app.util.Constants.BOARD_CARD_BOX_MARGIN;
import static com.drabevan.app.util.Constants.BOARD_CARD_RECT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.BoardModel;
import com.drabevan.app.models.UpdatableModel;

@SuppressLint("ViewConstructor")
public class BoardView extends BaseView implements UpdatableModel.Listener {

	protected final BoardModel mBoardModel;

	protected final RectF mCardRect = new RectF();
	protected final float mCardBoxRadius = Utils.adjustSize(10);
	/**
	 * Inset in pixels that keeps the first outline off the view's edge.
	 */
	protected final int mMargin = 1;
	protected final DashPathEffect mDashPathEffect = new DashPathEffect(
			new float[] { Utils.adjustSize(5), Utils.adjustSize(5) }, 0);

	public BoardView(Context context, BoardModel boardModel) {
		super(context, boardModel);

		mBoardModel = boardModel;

		// Setup the Paint:
		mPaint.setColor(Color.WHITE);
		mPaint.setAlpha(255);
		mPaint.setStrokeWidth(getResources().getDimension(
				R.dimen.board_box_stroke));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setPathEffect(mDashPathEffect);

		// The paint is set once above; nothing in this class changes it afterwards.
		updateState();
	}

	@Override
	protected void updateState() {
		updatePositionToCenter(mBoardModel.center);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// One outline per entry of cards, whatever each entry holds.
		int n = mBoardModel.cards.length;
		// Width is n cards, n - 1 gaps and 3 pixels of margin: 5 cards 50 wide with gaps of 4 give
		// 250 + 16 + 3 = 269.
		updateMeasuredDimension(
				(int) (BOARD_CARD_RECT.width() * n + BOARD_CARD_BOX_MARGIN
						* (n - 1) + 2 * mMargin + mMargin),
				((int) BOARD_CARD_RECT.height()) + 2 * mMargin + mMargin);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float currX = mMargin;

		for (int i = 0; i < mBoardModel.cards.length; i++) {
			mCardRect.set(currX, mMargin, currX + BOARD_CARD_RECT.width(),
					mMargin + BOARD_CARD_RECT.height());

			canvas.drawRoundRect(mCardRect, mCardBoxRadius, mCardBoxRadius,
					mPaint);

			// Each slot advances by one card width plus one gap.
			currX += (BOARD_CARD_RECT.width() + BOARD_CARD_BOX_MARGIN);
		}

		Utils.drawBoundingBox(this, canvas);

	}
}
