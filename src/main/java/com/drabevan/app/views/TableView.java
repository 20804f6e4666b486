/*
 * Draws the table background bitmap stretched into a rect sized from the model's width and height,
 * and redraws whenever the model reports an update through the listener.
 */
package com.drabevan.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.drabevan.app.Utils;
import com.drabevan.app.models.TableModel;
import com.drabevan.app.models.UpdatableModel;

/**
 * Renders a poker table / board.
 */
@SuppressLint("ViewConstructor")
public class TableView extends View implements UpdatableModel.Listener {

    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    protected final Rect mBackgroundRect;
    protected final TableModel mTableModel;

    public TableView(Context context, TableModel tableModel) {
        super(context);
        mTableModel = tableModel;
        // Fixed at construction, so later changes to the model's width or height do not resize the
        // drawn background.
        mBackgroundRect = new Rect(0, 0, mTableModel.width, mTableModel.height);
    }

    @Override
    public void onUpdated() {
        // Uses `postInvalidate` rather than `invalidate`, so the update may arrive from a non-UI
        // thread.
        postInvalidate();
    }

    /*
     * drawing logic
     */

    @Override
    public void onDraw(Canvas canvas) {
        // Resets the paint to fully opaque on every draw.
        mPaint.setAlpha(255);

        if (TableModel.BACKGROUND != null)  // background may be null.
            canvas.drawBitmap(TableModel.BACKGROUND, null, mBackgroundRect, mPaint);

        Utils.drawBoundingBox(this, canvas);
    }
}
