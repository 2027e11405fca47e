// Stand-in for material's AppBarLayout: a vertical LinearLayout whose children carry
// AppBarLayout.LayoutParams with scroll flags. ScrollingViewBehavior places the scrolling content
// of a CoordinatorLayout right below the app bar. setExpanded(false) moves the children that
// have SCROLL_FLAG_SCROLL (from the top) out of sight; nothing here scrolls the bar by itself.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class AppBarLayout extends LinearLayout {

    public AppBarLayout(Context context) {
        this(context, null);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Moves the whole bar by translationY rather than offsetting it through its behavior as
     * material does, and the range counts child heights only, ignoring margins and minimum
     * heights.
     */
    public void setExpanded(boolean expanded, boolean animate) {
        int range = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if ((((LayoutParams) child.getLayoutParams()).getScrollFlags() & LayoutParams.SCROLL_FLAG_SCROLL) == 0) {
                break;
            }
            range += child.getHeight();
        }
        float target = expanded ? 0 : -range;
        if (animate) {
            animate().translationY(target);
        } else {
            setTranslationY(target);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LinearLayout.LayoutParams ? new LayoutParams((LinearLayout.LayoutParams) p)
                : p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {
        public static final int SCROLL_FLAG_SCROLL = 0x1;
        public static final int SCROLL_FLAG_ENTER_ALWAYS = 0x4;
        public static final int SCROLL_FLAG_SNAP = 0x10;

        private int scrollFlags;

        /**
         * Unlike material, this constructor does not read scroll flags set in XML, so inflated
         * children start with no flags until setScrollFlags is called.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(LinearLayout.LayoutParams source) {
            super(source);
        }

        public void setScrollFlags(int flags) {
            scrollFlags = flags;
        }

        public int getScrollFlags() {
            return scrollFlags;
        }
    }

    /** Lays its view out right below the AppBarLayout of the same CoordinatorLayout. */
    public static class ScrollingViewBehavior extends CoordinatorLayout.Behavior<View> {

        /**
         * Material also gives this behavior a (Context, AttributeSet) constructor for use from a
         * layout's behavior attribute; this stub has only the no-argument one.
         */
        public ScrollingViewBehavior() {
        }

        private static AppBarLayout findHeader(CoordinatorLayout parent) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) instanceof AppBarLayout) {
                    return (AppBarLayout) parent.getChildAt(i);
                }
            }
            return null;
        }

        @Override
        public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec,
                int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
            AppBarLayout header = findHeader(parent);
            if (header == null) {
                return false;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int height = MeasureSpec.getSize(parentHeightMeasureSpec) - parent.getPaddingTop()
                    - parent.getPaddingBottom() - header.getMeasuredHeight() - lp.topMargin - lp.bottomMargin;
            child.measure(ViewGroup.getChildMeasureSpec(parentWidthMeasureSpec, parent.getPaddingLeft()
                            + parent.getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height), lp.height == ViewGroup.LayoutParams.WRAP_CONTENT
                            ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY));
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
            AppBarLayout header = findHeader(parent);
            if (header == null) {
                return false;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = parent.getPaddingLeft() + lp.leftMargin;
            // The top ignores the bar's translation, so the content stays put when the bar
            // collapses, unlike material's behavior, which moves it with the bar.
            int top = parent.getPaddingTop() + header.getMeasuredHeight() + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            return true;
        }
    }
}
