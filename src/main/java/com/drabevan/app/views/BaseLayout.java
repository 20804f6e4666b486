/*
 * Base for frame layouts bound to a TableModel: it keeps the model for subclasses, wraps its
 * content, and on each model update runs the subclass's updateState and then requests a redraw
 * that may be posted from any thread.
 */
package com.drabevan.app.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.drabevan.app.models.TableModel;
import com.drabevan.app.models.UpdatableModel;

public abstract class BaseLayout extends FrameLayout implements UpdatableModel.Listener {
	protected TableModel mTableModel;

	public BaseLayout(Context context, TableModel tableModel) {
		super(context);
		mTableModel = tableModel;
		setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	protected void refresh() {
		updateState();
		postInvalidate();
	}

	protected abstract void updateState();

	@Override
	public void onUpdated() {
		refresh();
	}

}
