/*
 * Draws a chip bitmap for a bet or pot, optionally with its amount as text beside or below it and
 * an optional translucent box around both. When the chips model changes, updateState copies the
 * amount, flags and alpha from it, picks a side for the text (below when there is no seat, left or
 * right for a seat), measures the needed size into mW and mH, and moves the view so the chip
 * center lands on the model's center point. onMeasure only reports those saved sizes. onDraw then
 * draws either the bare chip or the box arc and text box followed by the chip and amount, reusing
 * the text bounds and paint size set during measuring.
 */
package com.drabevan.app.views;

import static com.drabevan.app.util.Constants.CHIP_SIZE;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.ChipsModel;
import com.drabevan.app.models.ChipsModelListener;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.util.Bitmaps;
import com.drabevan.app.util.Constants;
import com.drabevan.app.util.IAmountConverter;

import junit.framework.Assert;

@SuppressLint("ViewConstructor")
public class BetView extends BaseView implements ChipsModelListener {

	protected final ChipsModel mChipsModel;
	protected final SeatModel mSeatModel;
	protected final IAmountConverter mAmountConverter;
	protected RectF mChipRect;
	private final float mAmountMargin;
	private final float mChipBoxRadiusMargin;
	private final float mTextBoxMarginHorizontal;
	private final float mTextBoxMarginVertical;
	private final float mTextBoxRadius;
	/**
	 * Minimum text slot widths for boxed amounts beside the chip and below it, so short amounts
	 * still get a box of full width.
	 */
	private final float MIN_TEXT_WIDTH_HORIZONTAL;
	private final float MIN_TEXT_WIDTH_VERTICAL;
	/**
	 * Black at alpha 76 of 255, used for both the arc around the chip and the text box.
	 */
	private final int mBoxColor = Color.argb(76, 0, 0, 0);
	// TODO: Could be better to not save these but directly return them
	// from onMeasure and query the width and height later
	// in the updateState method:
	int mW, mH;
	/**
	 * Bounds of mAmountString at the current text size, relative to the text origin on the
	 * baseline; filled by measure() and read again while drawing.
	 */
	protected Rect mTextBounds = new Rect();

	protected String mAmountString = "";
	/**
	 * Fraction from 0 to 1 that scales the alpha of the amount text and of the box.
	 */
	protected float mAmountAlpha;

	protected boolean mShowAmount = false;
	protected int mGravity = Gravity.RIGHT; // Determines where
											// the chips
											// and amount go

	protected boolean mIsBoxed = true;

	/**
	 * seatModel may be null, which selects the below-chip layout and the converter's short string.
	 */
	protected BetView(Context context, IAmountConverter amountConverter,
			ChipsModel chipsModel, SeatModel seatModel) {
		super(context, chipsModel);
		mAmountConverter = amountConverter;
		mChipsModel = chipsModel;
		mSeatModel = seatModel;

		mChipRect = new RectF(0, 0, CHIP_SIZE, CHIP_SIZE);

		mAmountMargin = getResources().getDimensionPixelSize(
				R.dimen.bet_amount_margin);
		mChipBoxRadiusMargin = getResources().getDimensionPixelSize(
				R.dimen.chip_box_radius_margin);
		mTextBoxMarginHorizontal = getResources().getDimensionPixelSize(
				R.dimen.bet_text_box_margin_horizontal);
		mTextBoxMarginVertical = getResources().getDimensionPixelSize(
				R.dimen.bet_text_box_margin_vertical);
		mTextBoxRadius = getResources().getDimensionPixelSize(
				R.dimen.bet_text_box_radius);

		MIN_TEXT_WIDTH_HORIZONTAL = getResources().getDimensionPixelSize(
				R.dimen.bet_text_box_min_width_horizontal);
		MIN_TEXT_WIDTH_VERTICAL = getResources().getDimensionPixelSize(
				R.dimen.bet_text_box_min_width_vertical);

		// Runs after the dimensions above are loaded, since measuring and positioning read them.
		updateState();
	}

	public BetView(Context context, IAmountConverter iAmountConverter,
			SeatModel seatModel) {
		this(context, iAmountConverter, seatModel.chips, seatModel);
	}

	public BetView(Context context, IAmountConverter amountConverter,
			ChipsModel chipsModel) {
		// With no seat the view lays out as a pot: amount below the chip, short amount format.
		this(context, amountConverter, chipsModel, null);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	private void saveMeasuredDimensions(int w, int h) {
		mW = w;
		mH = h;
	}

	private void measure() {
		// Chip only: the view is exactly one CHIP_SIZE square.
		if (!mShowAmount || mAmountString.isEmpty()) {
			saveMeasuredDimensions(CHIP_SIZE, CHIP_SIZE);
			return;
		}

		// The text size chosen here must match the one drawChipAndAmount uses, or the saved text
		// bounds would not fit the drawn text.
		setTextPaint((mGravity == Gravity.BOTTOM || mIsBoxed) ? Constants.POT_AMOUNT_TEXT_SIZE
				: Constants.BET_AMOUNT_TEXT_SIZE);
		mPaint.getTextBounds(mAmountString, 0, mAmountString.length(),
				mTextBounds);
		if (mIsBoxed) {
			if (mGravity == Gravity.BOTTOM) {
				// Below the chip: width is the wider of text and minimum slot plus a margin on
				// each side; height stacks chip, ring margin, gap, text and one vertical margin.
				saveMeasuredDimensions(
						(int) (Math.max(
									mTextBounds.width(),
									MIN_TEXT_WIDTH_VERTICAL) + mTextBoxMarginHorizontal * 2),
						(int) (CHIP_SIZE + mChipBoxRadiusMargin + mAmountMargin
								+ mTextBounds.height() + mTextBoxMarginVertical));
			} else {
				// Beside the chip: width is chip, one ring margin, gap, text slot and one margin;
				// height is the chip plus the ring margin above and below.
				saveMeasuredDimensions(
						(int) (CHIP_SIZE + mChipBoxRadiusMargin
								+ mAmountMargin
								+ Math.max(mTextBounds.width(),
									MIN_TEXT_WIDTH_HORIZONTAL) + mTextBoxMarginHorizontal),
						(int) (CHIP_SIZE + 2 * mChipBoxRadiusMargin));
			}
		} else {
			// Unboxed: chip, gap and text in one row, no taller than the chip.
			saveMeasuredDimensions((int) (CHIP_SIZE + mAmountMargin
					+ mTextBounds.width()), CHIP_SIZE);
		}
	}

	/**
	 * Models update from other threads; this and onDraw hold the view's lock, so a draw never sees
	 * the shared paint and text bounds half measured.
	 */
	@Override
	synchronized protected void updateState() {
		mAmountAlpha = mChipsModel.amountAlpha;
		// An amount of zero or less is not shown, and gives an empty string, which measure() treats
		// as chip only.
		mShowAmount = mChipsModel.showAmount && mChipsModel.amount > 0;
		// A seat's bet uses the converter's full string, a pot its short string.
		mAmountString = (mChipsModel.amount > 0) ? (mSeatModel == null ? mAmountConverter
				.toString(mChipsModel.amount)
				: mAmountConverter.toFullString(mChipsModel.amount))
				: "";
		mIsBoxed = mChipsModel.isBoxed;
		// Seats with position id 2 to 5 put the amount left of the chip, other seats right of it;
		// with no amount shown every seat uses RIGHT, so the chip sits at the left edge.
		mGravity = (mSeatModel == null) ? Gravity.BOTTOM
				: ((mSeatModel.position.id < 6 && mSeatModel.position.id > 1 && mShowAmount) ? Gravity.LEFT : Gravity.RIGHT);

		// Must run before positioning, since the chip's place inside the view depends on mW.
		measure();

		// p is the chip center inside the view; BOTTOM with mW 60 and chip 40 gives (30, 20),
		// lowered by the ring margin when the amount shows.
		PointF p = new PointF();
		if (mGravity == Gravity.BOTTOM) {
			p.set(mW / 2f, CHIP_SIZE / 2f);
			if (mShowAmount) {
				p.offset(0, mChipBoxRadiusMargin);
			}

		} else if (mGravity == Gravity.LEFT) {
			// LEFT keeps the chip at the view's right end, pulled in by the ring margin when
			// boxed.
			p.set(mW - CHIP_SIZE / 2f, CHIP_SIZE / 2f);
			if (mIsBoxed && mShowAmount) {
				p.offset(-mChipBoxRadiusMargin, mChipBoxRadiusMargin);
			}
		} else {
			p.set(CHIP_SIZE / 2f, CHIP_SIZE / 2f);
			if (mIsBoxed && mShowAmount) {
				p.offset(mChipBoxRadiusMargin, mChipBoxRadiusMargin);
			}
		}
		// With the chip center at (30, 24) inside the view and the model center at (200, 100), the
		// top-left lands at (170, 76).
		p.negate();
		Utils.translate(p, mChipsModel.center); // mChipsModel.center is
		// where the center of the
		// chip is placed

		updatePosition(p);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's specs and reports the size from the last updateState; a changed
		// size reruns updateState.
		updateMeasuredDimension(mW, mH);
	}

	/**
	 * Shifts the canvas so the chip square starts at the origin, draws the chip, then draws the
	 * amount relative to that chip; restore keeps the shift out of onDraw.
	 */
	protected void drawChipAndAmount(Canvas c) {
		mPaint.setAlpha(255);

		c.save();
		if (mGravity == Gravity.BOTTOM) {
			c.translate(((float) getMeasuredWidth() - CHIP_SIZE) / 2,
					mChipBoxRadiusMargin);
		} else if (mGravity == Gravity.RIGHT) {
			if (mIsBoxed) {
				c.translate(mChipBoxRadiusMargin, mChipBoxRadiusMargin);
			}
		} else {
			// The chip sits at the right edge, so the amount is drawn at negative x, left of the
			// chip.
			c.translate((float) getMeasuredWidth() - CHIP_SIZE, 0);
			if (mIsBoxed) {
				c.translate(-mChipBoxRadiusMargin, mChipBoxRadiusMargin);
			}
		}

		c.drawBitmap(Bitmaps.CHIP_BITMAP, null, mChipRect, mPaint);
		if (mGravity == Gravity.BOTTOM) {
			setTextPaint(Constants.POT_AMOUNT_TEXT_SIZE, Align.CENTER);
			mPaint.setAlpha((int) (mAmountAlpha * 255));
			// The baseline equals CHIP_SIZE + mAmountMargin - mTextBounds.top, so the glyphs' top
			// edge sits mAmountMargin below the chip: top -9, chip 40, margin 2 give baseline 51.
			c.drawText(
					mAmountString,
					CHIP_SIZE / 2f,
					-mTextBounds.bottom + mTextBounds.height() + CHIP_SIZE
							+ mAmountMargin,
					mPaint);
		} else {
			float textSize = mIsBoxed ? Constants.POT_AMOUNT_TEXT_SIZE
					: Constants.BET_AMOUNT_TEXT_SIZE;
			// Short boxed text is centered in the minimum slot reserved by measure() instead of
			// hugging the chip.
			if (mIsBoxed && mTextBounds.width() < MIN_TEXT_WIDTH_HORIZONTAL) {
				setTextPaint(textSize, Align.CENTER);
				mPaint.setAlpha((int) (mAmountAlpha * 255));
				if (mGravity == Gravity.RIGHT) {
					// The baseline -bottom + (height + CHIP_SIZE) / 2 puts the middle of the glyph
					// bounds at CHIP_SIZE / 2, level with the chip center; the other side cases
					// use the same baseline.
					c.drawText(
							mAmountString,
							CHIP_SIZE + mAmountMargin
									+ MIN_TEXT_WIDTH_HORIZONTAL / 2f,
							-mTextBounds.bottom
									+ (mTextBounds.height() + CHIP_SIZE) / 2f,
							mPaint);
				} else {
					c.drawText(mAmountString,
							-mAmountMargin - MIN_TEXT_WIDTH_HORIZONTAL / 2f,
							-mTextBounds.bottom
									+ (mTextBounds.height() + CHIP_SIZE) / 2f,
							mPaint);
				}
			} else {
				if (mGravity == Gravity.RIGHT) {
					setTextPaint(textSize, Align.LEFT);
					mPaint.setAlpha((int) (mAmountAlpha * 255));
					// Subtracting mTextBounds.left starts the ink exactly mAmountMargin past the
					// chip rather than at the text origin.
					c.drawText(
							mAmountString,
							CHIP_SIZE + mAmountMargin - mTextBounds.left,
							-mTextBounds.bottom
									+ (mTextBounds.height() + CHIP_SIZE) / 2f,
							mPaint);
				} else {
					setTextPaint(textSize, Align.LEFT);
					mPaint.setAlpha((int) (mAmountAlpha * 255));
					// Ink spans from -mAmountMargin - width to -mAmountMargin, so its right edge
					// stops one gap left of the chip.
					c.drawText(
							mAmountString,
							-mAmountMargin - mTextBounds.width()
									- mTextBounds.left,
							-mTextBounds.bottom
									+ (mTextBounds.height() + CHIP_SIZE) / 2f,
							mPaint);
				}
			}
		}
		c.restore();

	}

	/**
	 * Fills a circle of radius r around the chip, cut off by a chord where the text box joins it,
	 * then draws the rounded text box; paint style is FILL here because measure() last called
	 * setTextPaint.
	 */
	protected void drawAmountBox(Canvas canvas) {
		final double r = CHIP_SIZE / 2f + mChipBoxRadiusMargin;
		double x, y;

		if (mGravity == Gravity.BOTTOM) {
			// y is the vertical distance from the circle center down to the text box's top edge.
			y = CHIP_SIZE / 2f - mTextBoxMarginVertical + mAmountMargin;
		} else {
			// Half the text box height; the next line turns it into the horizontal distance at
			// which the box's top and bottom edges cross the circle.
			y = mTextBoxMarginVertical + (mTextBounds.height() / 2f);
			y = Math.sqrt(r * r - y * y);
		}

		float angleDiff = 0;
		if (mGravity == Gravity.RIGHT) {
			angleDiff = -90;
		} else {
			angleDiff = 90;
		}
		if (mGravity == Gravity.BOTTOM) {
			angleDiff = 0;
		}
		// Requires the chord to lie within r of the center so the square root is real; otherwise
		// an assertion error is thrown.
		Assert.assertTrue(r * r >= y * y);
		x = Math.sqrt(r * r - y * y);

		// beta is half the gap angle. With r 24 and half box height 12: y is about 20.78, x is 12,
		// beta 30, sweep 300, and RIGHT starts at 30 degrees, leaving a gap centered on 0.
		final double beta = 90 - Math.toDegrees(Math.atan2(y, x));
		final double deg = 90 + beta + angleDiff;
		final double sweep = 360 - 2 * beta;

		canvas.save();
		if (mGravity == Gravity.BOTTOM) {
			// Centers the circle horizontally over a box that may be wider.
			canvas.translate(
					(getMeasuredWidth() - (CHIP_SIZE + 2 * mChipBoxRadiusMargin)) / 2,
					0);
		} else if (mGravity == Gravity.LEFT) {
			// Puts the circle at the right edge, where the chip is.
			canvas.translate(getMeasuredWidth() - CHIP_SIZE - 2
					* mChipBoxRadiusMargin, 0);
		}
		mPaint.setColor(mBoxColor);
		mPaint.setAlpha((int) ((Color.alpha(mBoxColor) / 255f) * 255 * mAmountAlpha)); // Set
																						// the
																						// alpha
																						// as
																						// a
																						// product
																						// of
																						// the
																						// base
																						// color
																						// alpha
																						// (if
																						// it
																						// exists)
																						// and
																						// the
																						// betAmountAlpha
		canvas.drawArc(new RectF(0, 0, CHIP_SIZE + 2 * mChipBoxRadiusMargin,
				CHIP_SIZE + 2 * mChipBoxRadiusMargin), (float) deg,
				(float) sweep, false, mPaint);
		canvas.restore();

		// Corners are rounded only away from the chip, so the side touching the arc's chord stays
		// straight.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(mBoxColor);
		drawable.setAlpha((int) (255 * mAmountAlpha)); // todo: check the alpha
														// drawing
		if (mGravity == Gravity.BOTTOM) {
			drawable.setCornerRadii(new float[] { mTextBoxRadius,
					mTextBoxRadius, mTextBoxRadius, mTextBoxRadius,
					mTextBoxRadius, mTextBoxRadius, mTextBoxRadius,
					mTextBoxRadius });

			// The top edge sits at the same height as the arc's chord, and the box runs to the
			// view's bottom.
			drawable.setBounds(
					0,
					(int) (CHIP_SIZE + mChipBoxRadiusMargin + mAmountMargin - mTextBoxMarginVertical),
					this.getMeasuredWidth(), this.getMeasuredHeight());
		} else if (mGravity == Gravity.RIGHT) {
			drawable.setCornerRadii(new float[] { 0, 0, mTextBoxRadius,
					mTextBoxRadius, mTextBoxRadius, mTextBoxRadius, 0, 0 });

			// Centers a box of text height plus two vertical margins; height 48, text 10 and
			// margin 3 give an inset of 16.
			float boxInset = (this.getMeasuredHeight() - 2 * mTextBoxMarginVertical - mTextBounds
					.height()) / 2;

			// The left edge is the circle center plus y, which lies on the arc's chord.
			drawable.setBounds(
					(int) (CHIP_SIZE / 2f + mChipBoxRadiusMargin + y),
					(int) boxInset, this.getMeasuredWidth(),
					this.getMeasuredHeight() - (int) boxInset);
		} else if (mGravity == Gravity.LEFT) {
			drawable.setCornerRadii(new float[] { mTextBoxRadius,
					mTextBoxRadius, 0, 0, 0, 0, mTextBoxRadius, mTextBoxRadius });

			float boxInset = (this.getMeasuredHeight() - 2 * mTextBoxMarginVertical - mTextBounds
					.height()) / 2;
			// Mirror of the RIGHT case: the right edge stops at the chord on the chip's side.
			drawable.setBounds(0,
					(int) boxInset,
					this.getMeasuredWidth()
							- (int) (CHIP_SIZE / 2f + mChipBoxRadiusMargin + y),
					this.getMeasuredHeight() - (int) boxInset);
		}
		drawable.draw(canvas);
	}

	@Override
	synchronized protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Fades the whole view, while mAmountAlpha fades only the amount and box.
		setAlpha(mChipsModel.alpha);
		mPaint.setAlpha(255);

		if (!mShowAmount) {
			canvas.drawBitmap(Bitmaps.CHIP_BITMAP, null, mChipRect, mPaint);
		} else {
			if (mIsBoxed) {
				// The box is drawn first so the chip and text lie on top of it.
				drawAmountBox(canvas);
			}
			drawChipAndAmount(canvas);
		}

		Utils.drawBoundingBox(this, canvas);
	}

	@Override
	public String toString() {
		return mSeatModel == null ? "BetView" : "Bet " + mSeatModel.id;
	}

}
