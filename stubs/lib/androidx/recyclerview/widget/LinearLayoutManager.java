// Stand-in for androidx.recyclerview's LinearLayoutManager: the rows of its RecyclerView are laid
// out one under the other (the vertical, unreversed layout that every caller asks for), and it reports the
// last visible adapter position from the rows on screen.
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

    public int findLastVisibleItemPosition() {
        RecyclerView rv = mRecyclerView;
        if (rv == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = rv.getPaddingTop();
        int bottom = rv.getHeight() - rv.getPaddingBottom();
        for (int i = rv.getChildCount() - 1; i >= 0; i--) {
            View child = rv.getChildAt(i);
            if (child.getBottom() > top && child.getTop() < bottom) {
                return rv.getChildAdapterPosition(child);
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
