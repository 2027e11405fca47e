// Stand-in for androidx.loader's CursorLoader: queries the content resolver on a background
// thread, delivers the cursor on the main thread, closes the cursor it replaces, and loads again
// when the cursor's content changes.
package androidx.loader.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class CursorLoader extends Loader<Cursor> {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };
    private Uri mUri;
    private String mSelection;
    private String[] mSelectionArgs;
    private String mSortOrder;
    private Cursor mCursor;
    private Object mTask;

    public CursorLoader(Context context) {
        super(context);
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public void setSelection(String selection) {
        mSelection = selection;
    }

    public void setSelectionArgs(String[] selectionArgs) {
        mSelectionArgs = selectionArgs;
    }

    public void setSortOrder(String sortOrder) {
        mSortOrder = sortOrder;
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        final Object task = new Object();
        mTask = task;
        final ContentResolver resolver = getContext().getContentResolver();
        final Uri uri = mUri;
        final String selection = mSelection;
        final String[] selectionArgs = mSelectionArgs;
        final String sortOrder = mSortOrder;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // A null projection is passed, so every column comes back; the androidx loader passes
            // its projection and can cancel a running query through a cancellation signal, which
            // this one cannot.
            final Cursor cursor = resolver.query(uri, null, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                cursor.getCount();
                cursor.registerContentObserver(mObserver);
            }
            mHandler.post(() -> {
                if (mTask != task) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                mTask = null;
                deliverResult(cursor);
            });
        });
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping only marks the running query as stale, so its cursor is closed when it arrives;
        // androidx cancels the load instead.
        mTask = null;
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
