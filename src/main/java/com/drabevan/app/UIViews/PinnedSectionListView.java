package com.drabevan.app.UIViews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the section row of the rows on screen pinned at its top, until the next
 * section row pushes it up. Sections are the rows whose view type the adapter marks as pinned.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Rows are pinned only when the adapter implements this; with any other adapter the list draws
     * as usual.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * A copy of the section row, made by the adapter; it is not a child of the list, so the list
     * draws it and passes taps to it.
     */
    private View mPinnedView;
    /**
     * -1 means no copy matches the current rows; while the section stays the same, the copy is
     * reused.
     */
    private int mPinnedPosition = -1;
    /**
     * Top of the pinned row in list coordinates; below the top padding while the next section
     * pushes it up. Touch handling hit-tests against it.
     */
    private int mPinnedTop;
    /**
     * Whether the last draw showed the pinned row; taps go to it only then.
     */
    private boolean mPinnedShown;
    private boolean mPinnedTouched;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // The rows may have changed, so the copy is made again at the next draw.
        mPinnedPosition = -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rows first, so the pinned row lies over them.
        super.dispatchDraw(canvas);
        mPinnedShown = false;
        if (!(getAdapter() instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
            return;
        }
        PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) getAdapter();
        int first = getFirstVisiblePosition();
        int section = first;
        // Walks back from the first visible row to the nearest section row at or above it.
        while (section >= 0 && !isPinned(adapter, section)) {
            section--;
        }
        // No section above the first row, or the section row itself is still fully in view.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        if (section != mPinnedPosition) {
            // The old copy goes in as the convertView, so the adapter can reuse it.
            mPinnedView = adapter.getView(section, mPinnedView, this);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            // Exactly the list's content width; the height is left free, so the row takes its own
            // height.
            mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Laid out at 0,0; it is placed by translating the canvas.
            mPinnedView.layout(0, 0, width, mPinnedView.getMeasuredHeight());
            mPinnedPosition = section;
        }
        mPinnedTop = getPaddingTop();
        // The next section row on screen pushes the pinned row up. E.g. with no top padding, a 40
        // px pinned row and the next section at top 30 give mPinnedTop -10.
        for (int i = 1; i < getChildCount(); i++) {
            if (isPinned(adapter, first + i)) {
                mPinnedTop = Math.min(mPinnedTop, getChildAt(i).getTop() - mPinnedView.getHeight());
                break;
            }
        }
        mPinnedShown = true;
        canvas.save();
        canvas.translate(getPaddingLeft(), mPinnedTop);
        mPinnedView.draw(canvas);
        canvas.restore();
    }

    /**
     * A position past the last row is never a section.
     */
    private static boolean isPinned(PinnedSectionListAdapter adapter, int position) {
        return position < adapter.getCount() && adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    /**
     * Touches that start on the pinned row go to it, not to the row drawn under it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX() - getPaddingLeft();
        float y = event.getY() - mPinnedTop;
        if (action == MotionEvent.ACTION_DOWN) {
            // Decided on the down event; the whole gesture follows that choice.
            mPinnedTouched = mPinnedShown && y >= 0 && y < mPinnedView.getHeight();
        }
        if (!mPinnedTouched) {
            return super.dispatchTouchEvent(event);
        }
        // A click needs the finger to lift over the pinned row; lifting elsewhere just ends the
        // gesture.
        if (action == MotionEvent.ACTION_UP && mPinnedShown && y >= 0 && y < mPinnedView.getHeight()) {
            performClickAt(mPinnedView, (int) x, (int) y);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mPinnedTouched = false;
        }
        // The list never sees this gesture, so the row under the pinned one neither scrolls nor
        // clicks.
        return true;
    }

    /**
     * Clicks the innermost clickable view at x, y of view; a view outside a window cannot take
     * the touch events themselves.
     */
    private static boolean performClickAt(View view, int x, int y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Last child first, since it is drawn on top.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()
                        && performClickAt(child, x - child.getLeft(), y - child.getTop())) {
                    return true;
                }
            }
        }
        // A group with no clickable child at the point may still take the click itself.
        return view.isClickable() && view.performClick();
    }
}
