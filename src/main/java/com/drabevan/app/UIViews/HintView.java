/*
 * A full-screen hint panel built from an inflated layout, with a title, text, two gesture images
 * and buttons that forward clicks to a Listener. show(listener) stores the listener and makes the
 * panel visible. hide() drops the listener, stops the image animations and hides the panel.
 * Touches that no child takes are consumed, so views beneath the panel get none while it is shown.
 */
package com.drabevan.app.UIViews;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevan.app.R;
import com.drabevan.app.Utils;

public class HintView extends FrameLayout {

    private final ImageView mPrimaryImageView;
    private final ImageView mSecondaryImageView;
    private final TextView mTitleTextView;
    private final TextView mTextView;
    private final Button mPositiveButton;
    private final Button mNegativeButton;
    private final Button mButtonButton;
    private final View mButtonsContainer;
    /**
     * Set only by show and nulled by hide; every click handler checks for null, so clicks before
     * show or after hide do nothing.
     */
    private Listener mListener;


    public interface Listener {
        void onAction();
        void onPositiveAction();
        void onNegativeAction();
    }

    public HintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflated layout must contain every id looked up below, or the later setText and
        // listener calls throw a NullPointerException.
        LayoutInflater.from(context).inflate(R.layout.layout_hint, this);
        mPositiveButton = (Button)findViewById(R.id.hint_positive_button);
        mNegativeButton = (Button)findViewById(R.id.hint_negative_button);
        mButtonButton = (Button)findViewById(R.id.hint_button);
        mButtonsContainer = findViewById(R.id.hint_buttons_container);
        mPositiveButton.setText(R.string.HINT_BUTTON_POSITIVE);
        mNegativeButton.setText(R.string.HINT_BUTTON_NEGATIVE);
        mButtonButton.setText(R.string.HINT_BUTTON_DEFAULT);
        mTitleTextView = (TextView)findViewById(R.id.hint_title);
        mTextView = (TextView)findViewById(R.id.hint_text);
        mPrimaryImageView = (ImageView) findViewById(R.id.gesture_primary_image_view);
        mSecondaryImageView = (ImageView) findViewById(R.id.gesture_secondary_image_view);

        mPositiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onPositiveAction();
                }
            }
        });

        mNegativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onNegativeAction();
                }
            }
        });

        mButtonButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onAction();
                }
            }
        });

        mPositiveButton.setSoundEffectsEnabled(false);
    }

    public void setText(int messageId, int textId) {
        mTitleTextView.setText(messageId);
        mTextView.setText(textId);
    }

    public void setText(String message, String text) {
        mTitleTextView.setText(message);
        mTextView.setText(text);
    }

    /**
     * True shows the container holding the positive and negative buttons and hides the single
     * button; false does the reverse.
     */
    public void setButtons(boolean isSpectating) {
        Utils.setViewVisibility(mButtonButton, !isSpectating);
        Utils.setViewVisibility(mButtonsContainer, isSpectating);
    }

    public void setPrimaryDrawable(int id) {
        mPrimaryImageView.setImageResource(id);
    }

    public void setSecondaryDrawable(int id) {
        // A negative id hides the secondary image; any id of zero or more shows it.
        Utils.setViewVisibility(mSecondaryImageView, id >= 0);
        mSecondaryImageView.setImageResource(id);
    }

    public void startPrimaryAnimation() {
        // The current drawable must be an AnimationDrawable, so set a frame-animation resource
        // first; any other drawable fails the cast.
        AnimationDrawable animationDrawable = (AnimationDrawable) mPrimaryImageView.getDrawable();
        animationDrawable.start();
    }

    public void startSecondaryAnimation() {
        AnimationDrawable animationDrawable = (AnimationDrawable) mSecondaryImageView.getDrawable();
        animationDrawable.start();
    }

    public void startSecondaryAnimation(DisplayMetrics dm) {
        // Slides the secondary image upward by half the screen height, e.g. 1920 px tall gives a
        // 960 px move, taking 500 ms. The move first starts after a 2000 ms offset and repeats
        // from the start until hide() clears it.
        TranslateAnimation t = new TranslateAnimation(0,0, 0,-dm.heightPixels/2);
        t.setDuration(500);
        t.setStartOffset(2000);
        t.setRepeatMode(Animation.RESTART);
        t.setRepeatCount(Animation.INFINITE);
        mSecondaryImageView.startAnimation(t);
    }

    public void show(Listener listener) {
        mListener = listener;
        Utils.setViewVisibility(this, true);
    }

    /**
     * The primary frame animation is stopped only if the current drawable really is an
     * AnimationDrawable; view animations on both images are cleared.
     */
    public void hide() {
        mListener = null;
        mSecondaryImageView.clearAnimation();
        mPrimaryImageView.clearAnimation();
        Drawable drawable = mPrimaryImageView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.stop();
        }
        Utils.setViewVisibility(this, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true claims every touch the buttons do not take, so nothing behind the panel
        // reacts while it is visible.
        return true;
    }

}
