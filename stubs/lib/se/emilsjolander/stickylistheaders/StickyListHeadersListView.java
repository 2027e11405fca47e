// Stand-in for StickyListHeaders' StickyListHeadersListView: a list of the adapter's items in which
// the first item of each section (a run of equal header ids) carries its header view above it, as
// the library wraps them, so positions are the adapter's. The top header is not pinned while
// scrolling.
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

public class StickyListHeadersListView extends FrameLayout {
    private final ListView mList;
    private StickyListHeadersAdapter mAdapter;

    public StickyListHeadersListView(Context context) {
        this(context, null);
    }

    /**
     * Only the FrameLayout sees attrs in this stub, whereas the library's view also reads list
     * attributes such as divider, padding and hasStickyHeaders from them and applies them to its
     * inner list.
     */
    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mList = new ListView(context);
        addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        mAdapter = adapter;
        mList.setAdapter(adapter != null ? new AdapterWrapper(adapter) : null);
    }

    public StickyListHeadersAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mList.setOnItemClickListener(listener);
    }

    public void setEmptyView(View view) {
        mList.setEmptyView(view);
    }

    /** One row: the section header (when the row starts a section) over the item. */
    private static class WrapperView extends LinearLayout {
        View item;
        View header;

        WrapperView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void update(View item, View header) {
            removeAllViews();
            if (header != null) {
                this.header = header;
                addView(header);
            }
            this.item = item;
            addView(item);
        }
    }

    private static class AdapterWrapper extends BaseAdapter {
        private final StickyListHeadersAdapter mDelegate;

        AdapterWrapper(StickyListHeadersAdapter delegate) {
            mDelegate = delegate;
            delegate.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return mDelegate.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mDelegate.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mDelegate.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mDelegate.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mDelegate.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mDelegate.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mDelegate.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mDelegate.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WrapperView wrapper = convertView instanceof WrapperView ? (WrapperView) convertView
                    : new WrapperView(parent.getContext());
            View item = mDelegate.getView(position, wrapper.item, wrapper);
            View header = null;
            if (position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1)) {
                header = mDelegate.getHeaderView(position, wrapper.header, wrapper);
            }
            wrapper.update(item, header);
            return wrapper;
        }
    }
}
