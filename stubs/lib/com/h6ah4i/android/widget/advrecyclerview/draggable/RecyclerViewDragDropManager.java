// Stand-in for advrecyclerview's RecyclerViewDragDropManager: wraps the list's adapter, and on
// the attached RecyclerView starts a drag when a touch that the adapter's onCheckCanStartDrag
// approves moves past the touch slop; the dragged item follows the finger from row to row, with
// the shadow drawable drawn around it, and is moved on the drop (onMoveItem). cancelDrag and
// release end a drag without moving.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Moves the dragged row itself from slot to slot under the finger, draws the shadow drawable
 * around that row, and never scrolls the list. The library instead drags a floating image of the
 * item with the shadow around the image, and scrolls the list when the finger nears its edge.
 */
public class RecyclerViewDragDropManager {
    private RecyclerView mRecyclerView;
    private DraggableItemWrapperAdapter mWrapperAdapter;
    private NinePatchDrawable mShadowDrawable;
    private final Rect mShadowPadding = new Rect();
    private int mTouchSlop;
    private RecyclerView.ViewHolder mCandidate;
    private int mCandidatePosition;
    private float mDownX;
    private float mDownY;

    private final RecyclerView.OnItemTouchListener mItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return handleTouch(rv, e);
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            handleTouch(rv, e);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    private final RecyclerView.ItemDecoration mShadowDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            if (mShadowDrawable == null || mWrapperAdapter == null || !mWrapperAdapter.isDragging()) {
                return;
            }
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildAdapterPosition(child) == mWrapperAdapter.getDraggingPosition()) {
                    mShadowDrawable.setBounds(child.getLeft() - mShadowPadding.left, child.getTop() - mShadowPadding.top,
                            child.getRight() + mShadowPadding.right, child.getBottom() + mShadowPadding.bottom);
                    mShadowDrawable.draw(c);
                }
            }
        }
    };

    public RecyclerViewDragDropManager() {
    }

    public RecyclerView.Adapter createWrappedAdapter(RecyclerView.Adapter adapter) {
        if (mWrapperAdapter != null) {
            throw new IllegalStateException("already have a wrapped adapter");
        }
        mWrapperAdapter = new DraggableItemWrapperAdapter(this, adapter);
        return mWrapperAdapter;
    }

    public void attachRecyclerView(RecyclerView rv) {
        if (mRecyclerView != null) {
            throw new IllegalStateException("RecyclerView instance has already been set");
        }
        mRecyclerView = rv;
        mTouchSlop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
        rv.addOnItemTouchListener(mItemTouchListener);
        rv.addItemDecoration(mShadowDecoration);
    }

    public void setDraggingItemShadowDrawable(NinePatchDrawable drawable) {
        mShadowDrawable = drawable;
        if (drawable != null) {
            drawable.getPadding(mShadowPadding);
        }
    }

    public void cancelDrag() {
        mCandidate = null;
        if (mWrapperAdapter != null && mWrapperAdapter.isDragging()) {
            mWrapperAdapter.finishDrag(false);
        }
    }

    public void release() {
        cancelDrag();
        if (mRecyclerView != null) {
            mRecyclerView.removeOnItemTouchListener(mItemTouchListener);
            mRecyclerView.removeItemDecoration(mShadowDecoration);
        }
        mRecyclerView = null;
        mWrapperAdapter = null;
        mShadowDrawable = null;
    }

    private boolean handleTouch(RecyclerView rv, MotionEvent e) {
        if (mWrapperAdapter == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCandidate = null;
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                int position = child == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION) {
                    RecyclerView.ViewHolder holder = rv.getChildViewHolder(child);
                    int x = (int) (e.getX() + 0.5f) - (int) (child.getLeft() + child.getTranslationX() + 0.5f);
                    int y = (int) (e.getY() + 0.5f) - (int) (child.getTop() + child.getTranslationY() + 0.5f);
                    if (mWrapperAdapter.canStartDrag(holder, position, x, y)) {
                        mCandidate = holder;
                        mCandidatePosition = position;
                        mDownX = e.getX();
                        mDownY = e.getY();
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mWrapperAdapter.isDragging()) {
                    View under = rv.findChildViewUnder(mDownX, e.getY());
                    int target = under == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(under);
                    if (target != RecyclerView.NO_POSITION) {
                        mWrapperAdapter.moveTo(target);
                    }
                    return true;
                }
                if (mCandidate != null && Math.max(Math.abs(e.getX() - mDownX), Math.abs(e.getY() - mDownY)) > mTouchSlop) {
                    mWrapperAdapter.startDrag(mCandidate, mCandidatePosition);
                    mCandidate = null;
                    if (rv.getParent() != null) {
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                mCandidate = null;
                if (mWrapperAdapter.isDragging()) {
                    mWrapperAdapter.finishDrag(true);
                    return true;
                }
                return false;
            default:
                cancelDrag();
                return false;
        }
    }
}
