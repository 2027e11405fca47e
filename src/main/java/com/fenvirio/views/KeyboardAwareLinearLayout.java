package com.fenvirio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * LinearLayout that can detect when the soft keyboard is hidden or shown.
 */
public class KeyboardAwareLinearLayout extends LinearLayout {

    /**
     * Listener that detects change in keyboard state
     */
    public interface OnKeyboardVisibilityListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

    /**
     * Static, so all instances share it; it is computed once from the display density of the first
     * instance measured.
     */
    private static int keyboardThreshold = 0;
    private ArrayList<OnKeyboardVisibilityListener> listeners = new ArrayList<>();

    /**
     * Detects the keyboard by listening for changes on this layout and comparing
     * with the height we have for this layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After this call, getHeight() still holds the height from the last layout, while the spec
        // holds the height now offered.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (keyboardThreshold == 0) {
            keyboardThreshold = dpToPx(96);
        }

        // Example: 1800px laid out, 1000px offered, 96dp = 288px at density 3, so shown fires.
        int offeredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int laidOutHeight = getHeight();
        // Changes of 96dp or less are ignored, so small resizes never notify.
        boolean heightChange = laidOutHeight > 0
                && Math.abs(offeredHeight - laidOutHeight) > keyboardThreshold;

        if (laidOutHeight > offeredHeight && heightChange) {
            notifyKeyboardShown();
        } else if (laidOutHeight < offeredHeight && heightChange) {
            notifyKeyboardHidden();
        }
        // Measures again after the listeners have run, so any changes they made to children are
        // included.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public KeyboardAwareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardAwareLinearLayout(Context context) {
        super(context);
    }

    public void addKeyboardListener(OnKeyboardVisibilityListener listener) {
        // Listeners are never removed; adding the same one twice calls it twice.
        listeners.add(listener);
    }

    private void notifyKeyboardHidden() {
        for (OnKeyboardVisibilityListener listener : listeners) {
            listener.onKeyboardHidden();
        }
    }

    private void notifyKeyboardShown() {
        for (OnKeyboardVisibilityListener listener : listeners) {
            listener.onKeyboardShown();
        }
    }



    /**
     * Convert dp to pixels
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }
}
