/*
 * An EditText that carries an "invalid" flag as a custom drawable state, so a state-list
 * background can style it, read from XML or set in code. It also gives up focus when the back key
 * reaches it before the input method or when the Done action fires. Losing focus by any route
 * hides the soft keyboard.
 */
package com.drabevan.app.UIViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.drabevan.app.R;

public class ExtendedEditText extends EditText{

    private static final int []INVALID_STATE_SET = {R.attr.state_invalid};

    private boolean mIsInvalid;

    /**
     * Field initializers run after the EditText constructor returns, so getContext() is already
     * usable here.
     */
    private final InputMethodManager mImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

    public boolean isInvalid() {
        return mIsInvalid;
    }

    public void setInvalid(boolean isInvalid) {
        mIsInvalid = isInvalid;
        // refreshDrawableState() makes onCreateDrawableState run again, so the invalid state is
        // added or dropped at once.
        refreshDrawableState();
        invalidate();
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomAttrs(context, attrs);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomAttrs(context, attrs);
    }

    /**
     * This constructor reads no attributes, so the flag starts false.
     */
    public ExtendedEditText(Context context) {
        super(context);
    }

    private void setCustomAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtendedEditText);
        try {
            mIsInvalid = a.getBoolean(R.styleable.ExtendedEditText_state_invalid, false);
        } finally {
            a.recycle();
        }
    }

    /**
     * Adds the custom invalid state to the drawable state when set.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room for the single invalid
        // state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isInvalid()) {
            mergeDrawableStates(drawableState, INVALID_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean res = super.onKeyPreIme(keyCode, event);
        // Both the down and the up event of the back key land here and are consumed, so the input
        // method never sees them.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            clearFocus();
            res = true;
        }
        return res;
    }

    @Override
    public void onEditorAction(int actionId) {
        super.onEditorAction(actionId);
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            clearFocus();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            // Hide the keyboard
            mImm.hideSoftInputFromWindow(getWindowToken(),0);
        }
    }

}
