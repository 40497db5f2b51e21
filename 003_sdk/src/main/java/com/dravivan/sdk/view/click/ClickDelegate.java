package com.dravivan.sdk.view.click;

import android.view.MotionEvent;
import android.view.View;

import com.dravivan.sdk.utils.log.DeveloperLog;

import java.lang.ref.WeakReference;

/**
 * Lets touches on the enlarged, transparent margin of a {@link ClickFrameLayout} reach the view
 * the user actually sees there (the assistant view, the ad's web view lying under the frame), at
 * the same place on screen, as if the frame were not there. Only the frame's inner area, where its
 * icon is drawn, stays the frame's own.
 */
public class ClickDelegate {

    /**
     * The factor the frame was enlarged by. At 1 or less there is no margin to pass through.
     */
    private final double mScale;

    private WeakReference<View> mAssistantView;

    public ClickDelegate(double scale) {
        this.mScale = scale;
    }

    public void setAssistantView(View assistantView) {
        this.mAssistantView = assistantView == null ? null : new WeakReference<>(assistantView);
    }

    /**
     * Whether a gesture starting at the given screen point should go to the assistant view: the
     * frame is enlarged and the point lies on the assistant view.
     */
    boolean acceptsAt(float rawX, float rawY) {
        View target = getAssistantView();
        if (mScale <= 1 || target == null || !target.isAttachedToWindow() || !target.isShown()) {
            return false;
        }
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        return rawX >= location[0] && rawX < location[0] + target.getWidth()
                && rawY >= location[1] && rawY < location[1] + target.getHeight();
    }

    /**
     * Hands one event of the gesture, given in the source view's coordinates, to the assistant
     * view in its own coordinates.
     */
    boolean dispatchToAssistant(View source, MotionEvent event) {
        View target = getAssistantView();
        if (target == null) {
            return false;
        }
        int[] from = new int[2];
        int[] to = new int[2];
        source.getLocationOnScreen(from);
        target.getLocationOnScreen(to);
        MotionEvent copy = MotionEvent.obtain(event);
        try {
            copy.offsetLocation(from[0] - to[0], from[1] - to[1]);
            return target.dispatchTouchEvent(copy);
        } catch (Exception e) {
            DeveloperLog.LogD("ClickDelegate dispatch error: " + e.getMessage());
            return false;
        } finally {
            copy.recycle();
        }
    }

    private View getAssistantView() {
        WeakReference<View> ref = mAssistantView;
        return ref == null ? null : ref.get();
    }
}
