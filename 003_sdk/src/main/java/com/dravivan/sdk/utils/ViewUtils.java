/*
 * Builds the SDK's logo and close views in code from GradientDrawable shapes, finds the activity's
 * content frame to host them, and measures exposure. calViewVisiblePercent compares the global
 * visible rectangle with the view's full size. calViewCoveredRate walks up the parents, collects
 * the parts of siblings stacked above at each level, and measures their union with a sweep, so
 * overlapping covers are not counted twice. Both return 0 early through the same isMeasurable
 * test.
 */
package com.dravivan.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivan.sdk.utils.lifecycle.ActLifecycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * View helpers: the SDK's small views (logo, close button) built in code with plain placeholder
 * shapes, and measurements of how much of a view the user can see.
 */
public final class ViewUtils {

    /**
     * Share of a view's visible area that must be hidden by other views for it to count as
     * covered.
     */
    private static final float COVERED_THRESHOLD = 0.5f;

    private ViewUtils() {
    }

    /**
     * The logo for full-size placements: a 30x15 dp rounded grey tag, placed bottom-start when
     * added to a FrameLayout (its layout params are FrameLayout params, so callers may set
     * margins on them).
     */
    public static ImageView createLargeLogoView(Context context) {
        ImageView logo = createLogo(context, 30, 15);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DensityUtil.dip2px(context, 30), DensityUtil.dip2px(context, 15));
        params.gravity = Gravity.BOTTOM | Gravity.START;
        logo.setLayoutParams(params);
        return logo;
    }

    /**
     * The logo for small placements: a 24x14 dp rounded grey tag, with wrap-sized params that
     * suit a row next to the 14 dp close icon.
     */
    public static ImageView createSmallLogoView(Context context) {
        ImageView logo = createLogo(context, 24, 14);
        // Wrap-content measures the drawable's own size set in createLogo, so this view comes out
        // 24x14 dp.
        logo.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return logo;
    }

    private static ImageView createLogo(Context context, int widthDp, int heightDp) {
        ImageView logo = new ImageView(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.argb(0x99, 0x60, 0x60, 0x60));
        shape.setCornerRadius(DensityUtil.dip2px(context, 3));
        // setSize gives the shape an intrinsic size, which wrap-content layouts use; without it
        // the shape would report none.
        shape.setSize(DensityUtil.dip2px(context, widthDp), DensityUtil.dip2px(context, heightDp));
        logo.setImageDrawable(shape);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Ad");
        logo.setClickable(true);
        return logo;
    }

    /**
     * The native close button: a white "×" on a 30 dp dark translucent circle, at the top-end
     * corner with a 10 dp margin when added to a FrameLayout. Callers set the click listener.
     */
    public static View createCloseView(Context context) {
        TextView close = new TextView(context);
        int size = DensityUtil.dip2px(context, 30);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.argb(0x80, 0, 0, 0));
        close.setBackground(circle);
        close.setText("\u00D7");
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        close.setGravity(Gravity.CENTER);
        // Without font padding the glyph sits at the true centre of the circle.
        close.setIncludeFontPadding(false);
        close.setContentDescription("Close");
        close.setClickable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.TOP | Gravity.END;
        int margin = DensityUtil.dip2px(context, 10);
        params.topMargin = margin;
        // Both the right and the end margin are set, so the 10 dp gap holds whether the layout
        // resolves the end margin or uses the plain right margin.
        params.rightMargin = margin;
        params.setMarginEnd(margin);
        close.setLayoutParams(params);
        return close;
    }

    /**
     * The content frame (android.R.id.content) of the activity behind the context, or of the
     * activity in front when the context is not an activity. Null without an activity.
     */
    public static FrameLayout getRootView(Context context) {
        // The context is searched first; only when it holds no activity is the activity from
        // ActLifecycle used.
        Activity activity = findActivity(context);
        if (activity == null) {
            activity = ActLifecycle.getInstance().getActivity();
        }
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        View content = activity.findViewById(android.R.id.content);
        if (content instanceof FrameLayout) {
            return (FrameLayout) content;
        }
        // The content view is normally a FrameLayout; if it is not, the decor view is tried so
        // callers still get a frame that stacks children.
        View decor = activity.getWindow().getDecorView();
        if (decor instanceof FrameLayout) {
            return (FrameLayout) decor;
        }
        return null;
    }

    private static Activity findActivity(Context context) {
        Context current = context;
        // Unwraps ContextWrapper layers, such as a themed wrapper around an activity, until an
        // Activity turns up; a context that is not a wrapper ends the walk with null.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            // Stops a wrapper that returns itself as its base from looping forever.
            if (base == current) {
                break;
            }
            current = base;
        }
        return null;
    }

    /**
     * Share of the view's area, from 0 to 1, that lies on screen: not clipped by its parents or
     * the window. 0 when the view is not attached, not shown (itself or an ancestor not
     * VISIBLE), or has no size. Views above it are not taken into account; see
     * {@link #calViewCoveredRate(View)}.
     */
    public static float calViewVisiblePercent(View view) {
        if (!isMeasurable(view)) {
            return 0f;
        }
        // The area is a long, because width times height of a large view can pass the int range.
        long area = (long) view.getWidth() * view.getHeight();
        Rect visible = new Rect();
        // false means no part of the view lies inside its parents' clip or the window.
        if (!view.getGlobalVisibleRect(visible)) {
            return 0f;
        }
        long visibleArea = (long) visible.width() * visible.height();
        // Example: a 200x100 view with a visible rect of 200x50 gives 10000 / 20000 = 0.5; the
        // clamp keeps the result between 0 and 1.
        return Math.max(0f, Math.min(1f, (float) visibleArea / area));
    }

    /**
     * Share, from 0 to 1, of the view's on-screen part that other views hide: the views drawn
     * above it in each of its ancestors (later siblings, or siblings raised higher in z), as far
     * as they draw something (a non-transparent background or own content; an empty container
     * counts only through its children). The view's own children never count. 0 when the view is
     * not on screen.
     */
    public static float calViewCoveredRate(View view) {
        if (!isMeasurable(view)) {
            return 0f;
        }
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible) || visible.isEmpty()) {
            return 0f;
        }
        List<Rect> covers = new ArrayList<>();
        View child = view;
        ViewParent parent = view.getParent();
        // Each round looks at the siblings at the current level and then climbs one level, so
        // covers from every ancestor up to the root are gathered against the same visible rect.
        while (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(child);
            float childZ = child.getZ();
            for (int i = 0; i < group.getChildCount(); i++) {
                View sibling = group.getChildAt(i);
                if (sibling == child) {
                    continue;
                }
                float z = sibling.getZ();
                // Higher z draws above; at equal z, a later child index draws later and so above.
                // Example: for a child at index 2 with z 0, a sibling at index 3 with z 0 counts,
                // one at index 4 with z -1 does not, and one at index 0 with z 4 does.
                boolean above = z > childZ || (z == childZ && i > index);
                if (above) {
                    collectCoverRects(sibling, visible, covers);
                }
            }
            child = group;
            parent = group.getParent();
        }
        if (covers.isEmpty()) {
            return 0f;
        }
        long visibleArea = (long) visible.width() * visible.height();
        // The union is used instead of the sum, so two covers over the same spot count once.
        long coveredArea = unionArea(covers);
        return Math.max(0f, Math.min(1f, (float) coveredArea / visibleArea));
    }

    /**
     * True when at least half of the view's on-screen part is hidden by other views, as measured
     * by {@link #calViewCoveredRate(View)}.
     */
    public static boolean isViewCovered(View view) {
        return calViewCoveredRate(view) >= COVERED_THRESHOLD;
    }

    /**
     * isShown fails when the view or any ancestor is not VISIBLE, or when the view is not part of
     * a window's hierarchy.
     */
    private static boolean isMeasurable(View view) {
        return view != null && view.isAttachedToWindow() && view.isShown()
                && view.getWidth() > 0 && view.getHeight() > 0;
    }

    /**
     * Adds the parts of v, clipped to target, that draw over what is below.
     */
    private static void collectCoverRects(View v, Rect target, List<Rect> out) {
        // Invisible, gone or fully transparent views hide nothing, and neither do their children.
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() <= 0f) {
            return;
        }
        // A view that draws counts by its whole visible rect, and the walk stops there; otherwise
        // a container contributes only through its children that draw.
        if (drawsItself(v)) {
            Rect r = new Rect();
            // intersect also narrows r to the part inside target, so only covered on-screen area
            // is added.
            if (v.getGlobalVisibleRect(r) && r.intersect(target)) {
                out.add(r);
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectCoverRects(group.getChildAt(i), target, out);
            }
        }
    }

    private static boolean drawsItself(View v) {
        Drawable background = v.getBackground();
        if (background != null) {
            // Only a ColorDrawable with alpha 0 is treated as transparent; any other background
            // counts as drawing, even one that paints nothing.
            boolean transparent = background instanceof ColorDrawable
                    && Color.alpha(((ColorDrawable) background).getColor()) == 0;
            if (!transparent) {
                return true;
            }
        }
        // willNotDraw is false for views that draw their own content and true by default for
        // ViewGroups, which is why empty containers fall through to their children.
        return !v.willNotDraw();
    }

    /**
     * Area of the union of the rectangles, by sweeping over the distinct x edges.
     */
    private static long unionArea(List<Rect> rects) {
        // Every left and right edge becomes a strip boundary; between two neighbouring edges, the
        // set of rects crossing the strip does not change.
        int[] xs = new int[rects.size() * 2];
        int n = 0;
        for (Rect r : rects) {
            xs[n++] = r.left;
            xs[n++] = r.right;
        }
        Arrays.sort(xs);
        long area = 0;
        List<int[]> spans = new ArrayList<>();
        for (int i = 0; i + 1 < xs.length; i++) {
            int x0 = xs[i];
            int x1 = xs[i + 1];
            // Duplicate edges give empty strips, which are skipped.
            if (x1 <= x0) {
                continue;
            }
            spans.clear();
            for (Rect r : rects) {
                // A rect covers the whole strip exactly when it spans both of the strip's edges,
                // because every edge is a boundary.
                if (r.left <= x0 && r.right >= x1) {
                    spans.add(new int[]{r.top, r.bottom});
                }
            }
            if (spans.isEmpty()) {
                continue;
            }
            spans.sort((a, b) -> Integer.compare(a[0], b[0]));
            long covered = 0;
            int top = spans.get(0)[0];
            int bottom = spans.get(0)[1];
            for (int k = 1; k < spans.size(); k++) {
                int[] s = spans.get(k);
                // Spans sorted by top merge while they touch or overlap; a gap closes the current
                // run and opens a new one.
                if (s[0] > bottom) {
                    covered += bottom - top;
                    top = s[0];
                    bottom = s[1];
                } else if (s[1] > bottom) {
                    bottom = s[1];
                }
            }
            covered += bottom - top;
            // Example: rects (0,0,10,10) and (5,0,15,10) give edges 0, 5, 10, 15; strips 0-5, 5-10
            // and 10-15 each have a height of 10 covered, so the area is 50+50+50 = 150, not the
            // summed 200.
            area += covered * (x1 - x0);
        }
        return area;
    }
}
