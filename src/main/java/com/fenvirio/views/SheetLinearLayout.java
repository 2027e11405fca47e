/*
 * Linear layout whose outline, used for elevation shadows and clipping, is a plain rectangle
 * covering its full size; the outline is replaced on every size change so it tracks the new width
 * and height.
 */
package com.fenvirio.views;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

public class SheetLinearLayout extends LinearLayout {

    public SheetLinearLayout(Context context) {
        super(context);
    }

    public SheetLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        setOutlineProvider(new SheetOutlineProvider(w, h));
    }

    /**
     * Holds the size captured at the last size change and ignores the view passed to getOutline.
     */
    static class SheetOutlineProvider extends ViewOutlineProvider {
        int width;
        int height;

        SheetOutlineProvider(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRect(0, 0, width, height);
        }
    }
}
