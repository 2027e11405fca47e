// Stand-in for androidx.loader's LoaderManager: keeps the loaders of one activity or fragment,
// starts them while that host is started, and hands each result to the host's callbacks then
// (a result that arrives while the host is stopped is handed over when it starts again). A
// restarted loader's data stays valid until the new loader hands over its first result.
// doStart, doStop and doDestroy are the hooks the host (FragmentActivity, Fragment) calls.
package androidx.loader.app;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.loader.content.Loader;

public class LoaderManager {

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final SparseArray<LoaderInfo<?>> mLoaders = new SparseArray<>();
    private boolean mStarted;

    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        @SuppressWarnings("unchecked")
        LoaderInfo<D> info = (LoaderInfo<D>) mLoaders.get(id);
        if (info == null) {
            return createLoader(id, args, callback, null);
        }
        info.mCallbacks = callback;
        if (mStarted && info.mHaveData) {
            info.deliver();
        }
        return info.mLoader;
    }

    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        LoaderInfo<?> info = mLoaders.get(id);
        Loader<?> prior = null;
        if (info != null) {
            prior = info.mDelivered ? info.retire() : info.destroy();
            mLoaders.remove(id);
        }
        return createLoader(id, args, callback, prior);
    }

    private <D> Loader<D> createLoader(int id, Bundle args, LoaderCallbacks<D> callback, Loader<?> prior) {
        LoaderInfo<D> info = new LoaderInfo<>(callback.onCreateLoader(id, args), callback);
        info.mPrior = prior;
        info.mLoader.registerListener(id, info);
        mLoaders.put(id, info);
        if (mStarted) {
            info.mLoader.startLoading();
        }
        return info.mLoader;
    }

    public void doStart() {
        mStarted = true;
        for (int i = 0; i < mLoaders.size(); i++) {
            LoaderInfo<?> info = mLoaders.valueAt(i);
            info.mLoader.startLoading();
            if (info.mHaveData && !info.mDelivered) {
                info.deliver();
            }
        }
    }

    public void doStop() {
        mStarted = false;
        for (int i = 0; i < mLoaders.size(); i++) {
            mLoaders.valueAt(i).mLoader.stopLoading();
        }
    }

    public void doDestroy() {
        for (int i = 0; i < mLoaders.size(); i++) {
            mLoaders.valueAt(i).resetPrior();
            mLoaders.valueAt(i).destroy();
        }
        mLoaders.clear();
    }

    private final class LoaderInfo<D> implements Loader.OnLoadCompleteListener<D> {
        final Loader<D> mLoader;
        Loader<?> mPrior;
        LoaderCallbacks<D> mCallbacks;
        D mData;
        boolean mHaveData;
        boolean mDelivered;

        LoaderInfo(Loader<D> loader, LoaderCallbacks<D> callbacks) {
            mLoader = loader;
            mCallbacks = callbacks;
        }

        @Override
        public void onLoadComplete(Loader<D> loader, D data) {
            mData = data;
            mHaveData = true;
            mDelivered = false;
            if (mStarted) {
                deliver();
            }
        }

        void deliver() {
            mDelivered = true;
            mCallbacks.onLoadFinished(mLoader, mData);
            resetPrior();
        }

        void resetPrior() {
            if (mPrior != null) {
                mPrior.reset();
                mPrior = null;
            }
        }

        /** Stops the loader but keeps its data for the host until the next loader delivers. */
        Loader<D> retire() {
            mLoader.stopLoading();
            mLoader.unregisterListener(this);
            resetPrior();
            return mLoader;
        }

        Loader<?> destroy() {
            mLoader.stopLoading();
            if (mDelivered) {
                mCallbacks.onLoaderReset(mLoader);
            }
            mLoader.unregisterListener(this);
            mLoader.reset();
            Loader<?> prior = mPrior;
            mPrior = null;
            return prior;
        }
    }
}
