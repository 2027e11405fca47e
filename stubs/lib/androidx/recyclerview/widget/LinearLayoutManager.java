// Stand-in for androidx.recyclerview's LinearLayoutManager: the rows of its RecyclerView are laid
// out one under the other (the vertical, unreversed layout that every caller asks for), and it reports the
// first completely visible and last visible adapter positions from the rows on screen.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = RecyclerView.VERTICAL;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return findVisible(true, true);
    }

    public int findLastVisibleItemPosition() {
        return findVisible(false, false);
    }

    private int findVisible(boolean first, boolean completely) {
        RecyclerView rv = mRecyclerView;
        if (rv == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = rv.getPaddingTop();
        int bottom = rv.getHeight() - rv.getPaddingBottom();
        int count = rv.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = rv.getChildAt(first ? i : count - 1 - i);
            boolean visible = completely
                    ? child.getTop() >= top && child.getBottom() <= bottom
                    : child.getBottom() > top && child.getTop() < bottom;
            if (visible) {
                return rv.getChildAdapterPosition(child);
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
