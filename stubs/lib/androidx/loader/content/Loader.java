// Stand-in for androidx.loader's Loader: loads data for a LoaderManager, which starts, stops and
// resets it with its host and is told of each result through deliverResult.
package androidx.loader.content;

import android.content.Context;

public class Loader<D> {
    private final Context mContext;
    private OnLoadCompleteListener<D> mListener;
    private boolean mStarted;
    private boolean mReset = true;
    private boolean mContentChanged;

    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(Loader<D> loader, D data);
    }

    public Loader(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The id is ignored and a new listener replaces any registered one, where androidx stores the
     * id and throws IllegalStateException.
     */
    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        mListener = listener;
    }

    /**
     * A listener that is not the registered one is ignored here; androidx throws for it.
     */
    public void unregisterListener(OnLoadCompleteListener<D> listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    public void deliverResult(D data) {
        if (mListener != null) {
            mListener.onLoadComplete(this, data);
        }
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean isReset() {
        return mReset;
    }

    public final void startLoading() {
        mStarted = true;
        mReset = false;
        onStartLoading();
    }

    protected void onStartLoading() {
    }

    public void forceLoad() {
        onForceLoad();
    }

    protected void onForceLoad() {
    }

    public void stopLoading() {
        mStarted = false;
        onStopLoading();
    }

    protected void onStopLoading() {
    }

    public void reset() {
        onReset();
        mReset = true;
        mStarted = false;
        mContentChanged = false;
    }

    protected void onReset() {
    }

    public boolean takeContentChanged() {
        boolean res = mContentChanged;
        mContentChanged = false;
        return res;
    }

    public void onContentChanged() {
        if (mStarted) {
            forceLoad();
        } else {
            mContentChanged = true;
        }
    }
}
