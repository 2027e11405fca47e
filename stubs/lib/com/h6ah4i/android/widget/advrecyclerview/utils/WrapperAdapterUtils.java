// Stand-in for advrecyclerview's WrapperAdapterUtils: releases a chain of wrapper adapters.
package com.h6ah4i.android.widget.advrecyclerview.utils;

import androidx.recyclerview.widget.RecyclerView;

public class WrapperAdapterUtils {
    private WrapperAdapterUtils() {
    }

    public static void releaseAll(RecyclerView.Adapter adapter) {
        while (adapter instanceof BaseWrapperAdapter) {
            BaseWrapperAdapter wrapper = (BaseWrapperAdapter) adapter;
            adapter = wrapper.getWrappedAdapter();
            wrapper.release();
        }
    }
}
