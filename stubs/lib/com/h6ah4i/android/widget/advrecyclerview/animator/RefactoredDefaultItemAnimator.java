// Stand-in for advrecyclerview's RefactoredDefaultItemAnimator: the item animator set on the
// list; like the RecyclerView stand-in it runs no animations.
package com.h6ah4i.android.widget.advrecyclerview.animator;

import androidx.recyclerview.widget.RecyclerView;

public class RefactoredDefaultItemAnimator extends RecyclerView.ItemAnimator {
}
