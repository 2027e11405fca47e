// Stand-in for androidx.cursoradapter's CursorAdapter: an adapter over the rows of a cursor, which
// makes each row's view with newView and fills it with bindView; swapCursor puts in a new cursor.
package androidx.cursoradapter.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class CursorAdapter extends BaseAdapter {
    protected boolean mDataValid;
    protected Cursor mCursor;
    protected Context mContext;
    protected int mRowIDColumn;

    /**
     * The flags are ignored and no observer is put on the cursor here. The library registers one
     * to refresh the list when the cursor changes or is invalidated, and with
     * FLAG_REGISTER_CONTENT_OBSERVER a second one for content changes.
     */
    public CursorAdapter(Context context, Cursor c, int flags) {
        mContext = context;
        swapCursor(c);
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getCount() {
        return mDataValid && mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (mDataValid && mCursor != null) {
            mCursor.moveToPosition(position);
            return mCursor;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIDColumn);
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View v = convertView != null ? convertView : newView(mContext, mCursor, parent);
        bindView(v, mContext, mCursor);
        return v;
    }

    public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

    public abstract void bindView(View view, Context context, Cursor cursor);

    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        if (newCursor != null) {
            mRowIDColumn = newCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            notifyDataSetChanged();
        } else {
            mRowIDColumn = -1;
            mDataValid = false;
            notifyDataSetInvalidated();
        }
        return oldCursor;
    }
}
