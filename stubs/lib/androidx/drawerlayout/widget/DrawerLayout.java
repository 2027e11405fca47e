// Stand-in for androidx.drawerlayout's DrawerLayout: the first child is the content; children with
// a start or end layout_gravity are drawers, hidden until opened and drawn over the content with
// a shadow at their edge. Built on FrameLayout, which lays the children out by that gravity.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * Nothing here handles touches, so unlike the library, a drawer cannot be swiped open or closed,
 * and a tap on the content beside an open drawer does not close it.
 */
public class DrawerLayout extends FrameLayout {
    private Drawable mShadowLeft;
    private Drawable mStatusBarBackground;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (drawerGravity(child) != 0) {
            child.setVisibility(INVISIBLE);
        }
    }

    /** Gravity.LEFT or Gravity.RIGHT for a drawer child, 0 for content. */
    private int drawerGravity(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT ? horizontal : 0;
    }

    private View findDrawer(int gravity) {
        int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            if (drawerGravity(getChildAt(i)) == absolute) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private void checkDrawer(View drawerView) {
        if (drawerGravity(drawerView) == 0) {
            throw new IllegalArgumentException("View " + drawerView + " is not a sliding drawer");
        }
    }

    /**
     * Only a shadow for a left-side gravity is kept here. The library also takes one for a
     * right-hand drawer, which this stub never draws.
     */
    public void setDrawerShadow(int resId, int gravity) {
        if ((Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.LEFT) == Gravity.LEFT) {
            mShadowLeft = getContext().getDrawable(resId);
            invalidate();
        }
    }

    public void setStatusBarBackgroundColor(int color) {
        mStatusBarBackground = new ColorDrawable(color);
        invalidate();
    }

    public boolean isDrawerOpen(View drawer) {
        checkDrawer(drawer);
        return drawer.getVisibility() == VISIBLE;
    }

    public boolean isDrawerOpen(int drawerGravity) {
        View drawer = findDrawer(drawerGravity);
        return drawer != null && isDrawerOpen(drawer);
    }

    /**
     * The drawer appears at once here, while the library slides it in with an animation and dims
     * the content under a scrim.
     */
    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        drawer.setVisibility(VISIBLE);
        drawer.requestFocus();
    }

    public void closeDrawer(View drawerView) {
        checkDrawer(drawerView);
        drawerView.setVisibility(INVISIBLE);
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        closeDrawer(drawer);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View left = findDrawer(Gravity.LEFT);
        if (mShadowLeft != null && left != null && left.getVisibility() == VISIBLE) {
            mShadowLeft.setBounds(left.getRight(), left.getTop(),
                    left.getRight() + mShadowLeft.getIntrinsicWidth(), left.getBottom());
            mShadowLeft.draw(canvas);
        }
        WindowInsets insets = getRootWindowInsets();
        if (mStatusBarBackground != null && insets != null && getFitsSystemWindows()) {
            mStatusBarBackground.setBounds(0, 0, getWidth(), insets.getSystemWindowInsetTop());
            mStatusBarBackground.draw(canvas);
        }
    }
}
