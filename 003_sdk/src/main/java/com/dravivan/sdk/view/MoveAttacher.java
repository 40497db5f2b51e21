package com.dravivan.sdk.view;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * Handles touches on an ad's entrance view: a tap is a click, and when moving is enabled a drag
 * moves the floating container around inside its parent (it cannot be dragged off it). A gesture
 * that travels further than the touch slop is a drag, never a click.
 */
public class MoveAttacher {

    public interface OnClickListener {
        void onClick(View v);
    }

    private final boolean mMoveEnabled;
    private final View mMoveView;
    private final View mTouchView;
    private final int mTouchSlop;
    private OnClickListener mClickListener;

    private float mDownRawX;
    private float mDownRawY;
    private float mStartTranslationX;
    private float mStartTranslationY;
    private boolean mDragging;

    /**
     * @param moveEnabled whether dragging moves moveView
     * @param moveView    the view that is moved, the floating container
     * @param touchView   the view that receives the touches, inside moveView
     */
    @SuppressLint("ClickableViewAccessibility")
    public MoveAttacher(boolean moveEnabled, View moveView, View touchView) {
        this.mMoveEnabled = moveEnabled;
        this.mMoveView = moveView;
        this.mTouchView = touchView;
        this.mTouchSlop = ViewConfiguration.get(touchView.getContext()).getScaledTouchSlop();
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(v, event);
            }
        });
    }

    public void setClickListener(OnClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    private boolean handleTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mStartTranslationX = mMoveView != null ? mMoveView.getTranslationX() : 0;
                mStartTranslationY = mMoveView != null ? mMoveView.getTranslationY() : 0;
                mDragging = false;
                v.setPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                    v.setPressed(false);
                    ViewParent parent = v.getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging && mMoveEnabled) {
                    moveBy(dx, dy);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                if (!mDragging) {
                    v.performClick();
                    if (mClickListener != null) {
                        mClickListener.onClick(mTouchView);
                    }
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                mDragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Moves the container by the distance travelled since the gesture began, keeping it inside
     * its parent.
     */
    private void moveBy(float dx, float dy) {
        if (mMoveView == null) {
            return;
        }
        float tx = mStartTranslationX + dx;
        float ty = mStartTranslationY + dy;
        if (mMoveView.getParent() instanceof View) {
            View parent = (View) mMoveView.getParent();
            float minX = -mMoveView.getLeft();
            float maxX = parent.getWidth() - mMoveView.getRight();
            float minY = -mMoveView.getTop();
            float maxY = parent.getHeight() - mMoveView.getBottom();
            // A view larger than its parent can only sit at the start edge.
            tx = Math.max(minX, Math.min(tx, Math.max(minX, maxX)));
            ty = Math.max(minY, Math.min(ty, Math.max(minY, maxY)));
        }
        mMoveView.setTranslationX(tx);
        mMoveView.setTranslationY(ty);
    }
}
