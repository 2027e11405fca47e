// Stand-in for advrecyclerview's SimpleListDividerDecorator: draws the divider between adjacent
// rows, over the bottom of the upper row when overlap is true, else in room kept below each row.
package com.h6ah4i.android.widget.advrecyclerview.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SimpleListDividerDecorator extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;
    private final int mDividerHeight;
    private final boolean mOverlap;

    public SimpleListDividerDecorator(Drawable divider, boolean overlap) {
        mDivider = divider;
        mDividerHeight = divider == null ? 0 : divider.getIntrinsicHeight();
        mOverlap = overlap;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE || parent.getChildAt(i + 1).getVisibility() != View.VISIBLE) {
                continue;
            }
            int tx = (int) (child.getTranslationX() + 0.5f);
            int ty = (int) (child.getTranslationY() + 0.5f);
            int top = mOverlap ? child.getBottom() - mDividerHeight : child.getBottom();
            mDivider.setBounds(child.getLeft() + tx, top + ty, child.getRight() + tx, top + mDividerHeight + ty);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, mOverlap ? 0 : mDividerHeight);
    }
}
