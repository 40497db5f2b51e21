package com.dravivan.sdk.view.click;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame around a small control (the interstitial's close button) whose touch area can be made
 * larger than the control with padding. Without a {@link ClickDelegate} the whole frame, padding
 * included, is the control. With one, only the inner area (inside the padding) is; a gesture that
 * starts on the padding goes to the delegate's view underneath, so the frame's invisible margin
 * does not hide what is shown there.
 */
public class ClickFrameLayout extends FrameLayout {

    private ClickDelegate mClickDelegate;

    /**
     * True while the current gesture is being handed to the delegate.
     */
    private boolean mForwarding;

    public ClickFrameLayout(Context context) {
        super(context);
    }

    public ClickFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null makes the whole frame the control again, from the next gesture on.
     */
    public void setClickDelegate(ClickDelegate clickDelegate) {
        this.mClickDelegate = clickDelegate;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ClickDelegate delegate = mClickDelegate;
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mForwarding = delegate != null
                    && !isInsideContent(ev.getX(), ev.getY())
                    && delegate.acceptsAt(ev.getRawX(), ev.getRawY());
        }
        if (mForwarding && delegate != null) {
            delegate.dispatchToAssistant(this, ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mForwarding = false;
            }
            return true;
        }
        mForwarding = false;
        return super.dispatchTouchEvent(ev);
    }

    private boolean isInsideContent(float x, float y) {
        return x >= getPaddingLeft() && x < getWidth() - getPaddingRight()
                && y >= getPaddingTop() && y < getHeight() - getPaddingBottom();
    }
}
