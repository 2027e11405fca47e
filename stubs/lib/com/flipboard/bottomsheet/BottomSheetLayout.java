// Stand-in for Flipboard's BottomSheetLayout: a FrameLayout around the screen content that shows a
// sheet view from the bottom over a dimmed backdrop. A shown sheet goes PREPARING, then PEEKED once
// laid out (the top part, or all of a short sheet, in view), EXPANDED on expandSheet, and HIDDEN
// on dismissSheet or a tap on the backdrop. Listeners hear every state change. No drag gestures.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN,
        PREPARING,
        PEEKED,
        EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private final List<OnSheetStateChangeListener> listeners = new ArrayList<>();
    private final View dimView;
    private View sheetView;
    private State state = State.HIDDEN;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimView = new View(context);
        dimView.setBackgroundColor(0x99000000);
        dimView.setOnClickListener(v -> dismissSheet());
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        listeners.remove(listener);
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public void showWithSheetView(View view) {
        if (state != State.HIDDEN) {
            dismissSheet();
        }
        sheetView = view;
        ViewGroup.LayoutParams given = view.getLayoutParams();
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                given != null ? given.height : ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(view, lp);
        setState(State.PREPARING);
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                if (sheetView == view && state == State.PREPARING) {
                    peekSheet();
                }
                return true;
            }
        });
    }

    /** Shows the sheet's top part: a third of the layout for a tall sheet, else all of it. */
    private void peekSheet() {
        if (sheetView == null) {
            return;
        }
        int sheetHeight = sheetView.getHeight();
        int peek = sheetHeight >= getHeight() ? getHeight() / 3 : sheetHeight;
        sheetView.setTranslationY(sheetHeight - peek);
        setState(State.PEEKED);
    }

    public void expandSheet() {
        if (sheetView == null) {
            return;
        }
        sheetView.setTranslationY(0);
        setState(State.EXPANDED);
    }

    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        removeView(sheetView);
        removeView(dimView);
        sheetView = null;
        setState(State.HIDDEN);
    }

    private void setState(State newState) {
        if (newState != state) {
            state = newState;
            for (OnSheetStateChangeListener listener : new ArrayList<>(listeners)) {
                listener.onSheetStateChanged(newState);
            }
        }
    }
}
