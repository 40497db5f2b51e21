package com.dravivan.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.dravivan.sdk.utils.DensityUtil;

/**
 * A transparent layer laid over an ad page that lets taps through only in a centred part of it.
 * The part is the page's centre, ratio of its width and ratio of its height, minus a band of
 * range dp along the page's edges; a gesture starting anywhere else is taken and dropped, so
 * stray taps near the borders do not open the ad. Until configured, or with a ratio of 1 or more
 * and no band, everything goes through.
 */
public class ClickBlockView extends View {

    private int mRangePx = 0;
    private double mRatio = 1;

    public ClickBlockView(Context context) {
        super(context);
        setBackground(null);
    }

    /**
     * @param range width in dp of the band along the edges where taps are blocked; 0 for none
     * @param ratio share (0..1) of the width and of the height, centred, where taps go through
     */
    public void updateConfig(int range, double ratio) {
        mRangePx = Math.max(0, DensityUtil.dip2px(getContext(), range));
        mRatio = ratio <= 0 ? 0 : Math.min(1, ratio);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Not taking the down event hands the whole gesture to the page underneath.
            return !isAllowed(event.getX(), event.getY());
        }
        // Only reached for gestures this view took, which are dropped.
        return true;
    }

    private boolean isAllowed(float x, float y) {
        RectF allowed = getAllowedArea();
        return allowed.contains(x, y);
    }

    private RectF getAllowedArea() {
        float w = getWidth();
        float h = getHeight();
        float marginX = (float) (w * (1 - mRatio) / 2);
        float marginY = (float) (h * (1 - mRatio) / 2);
        float left = Math.max(marginX, mRangePx);
        float top = Math.max(marginY, mRangePx);
        return new RectF(left, top, w - left, h - top);
    }
}
