// Stand-in for androidx.fragment's Fragment: a piece of an activity's screen, driven through its
// lifecycle by a FragmentManager, with its own view, arguments, menus and child fragments.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;

import java.util.UUID;

public class Fragment implements View.OnCreateContextMenuListener {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;
    String mWho = UUID.randomUUID().toString();
    FragmentActivity mHost;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    Bundle mArguments;
    Bundle mSavedFragmentState;
    String mTag;
    int mContainerId;
    ViewGroup mContainer;
    View mView;
    boolean mAdded;
    boolean mRetainInstance;
    boolean mRetaining;
    boolean mHasMenu;
    boolean mMenuVisible = true;
    boolean mUserVisibleHint = true;
    LoaderManager mLoaderManager;

    public Fragment() {
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final FragmentActivity getActivity() {
        return mHost;
    }

    public Context getContext() {
        return mHost;
    }

    public final Resources getResources() {
        if (mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return mHost.getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public final FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            throw new IllegalStateException("Fragment " + this + " has not been attached yet.");
        }
        return mChildFragmentManager;
    }

    public LoaderManager getLoaderManager() {
        if (mLoaderManager == null) {
            mLoaderManager = new LoaderManager();
            if (mState >= STARTED) {
                mLoaderManager.doStart();
            }
        }
        return mLoaderManager;
    }

    public View getView() {
        return mView;
    }

    public final boolean isAdded() {
        return mHost != null && mAdded;
    }

    public void setRetainInstance(boolean retain) {
        mRetainInstance = retain;
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        if (mHasMenu != hasMenu) {
            mHasMenu = hasMenu;
            if (isAdded()) {
                mHost.invalidateOptionsMenu();
            }
        }
    }

    public void setMenuVisibility(boolean menuVisible) {
        if (mMenuVisible != menuVisible) {
            mMenuVisible = menuVisible;
            if (mHasMenu && isAdded()) {
                mHost.invalidateOptionsMenu();
            }
        }
    }

    /**
     * The hint is only stored here. In the library, a false hint also holds back the start of a
     * fragment that is not yet started, until the hint turns true.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        mUserVisibleHint = isVisibleToUser;
    }

    public boolean getUserVisibleHint() {
        return mUserVisibleHint;
    }

    public void registerForContextMenu(View view) {
        view.setOnCreateContextMenuListener(this);
    }

    public void startActivity(Intent intent) {
        if (mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        mHost.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        if (mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        mHost.startActivityFromFragment(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** The inflater handed to onCreateView; DialogFragment makes its dialog here. */
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        // The activity's inflater is only cloned here. The library also hooks the child fragment
        // manager into the inflater, so that fragment tags in this fragment's layout become child
        // fragments.
        return mHost.getLayoutInflater().cloneInContext(mHost);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().onCreateContextMenu(menu, v, menuInfo);
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    // ---- driven by FragmentManager ----

    void performAttach(FragmentActivity host, FragmentManager manager) {
        // The lifecycle callbacks are called from these perform methods without checking that
        // overrides call super. The library throws a SuperNotCalledException when one does not.
        mHost = host;
        mFragmentManager = manager;
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(host, this);
        } else {
            mChildFragmentManager.mHost = host;
        }
        onAttach(host);
    }

    void performCreate() {
        if (mRetaining) {
            mRetaining = false;
        } else {
            if (mSavedFragmentState != null) {
                mChildFragmentManager.restoreAllState(
                        mSavedFragmentState.getBundle(FragmentActivity.FRAGMENTS_TAG), null);
            }
            onCreate(mSavedFragmentState);
        }
        mState = CREATED;
        mChildFragmentManager.dispatchState(CREATED);
    }

    void performCreateView() {
        ViewGroup container = null;
        if (mContainerId != 0) {
            container = mFragmentManager.findContainer(mContainerId);
            if (container == null) {
                throw new IllegalArgumentException("No view found for id 0x"
                        + Integer.toHexString(mContainerId) + " for fragment " + this);
            }
        }
        mContainer = container;
        LayoutInflater inflater = onGetLayoutInflater(mSavedFragmentState);
        mView = onCreateView(inflater, container, mSavedFragmentState);
        if (mView != null) {
            if (container != null) {
                container.addView(mView);
            }
            onViewCreated(mView, mSavedFragmentState);
        }
        onActivityCreated(mSavedFragmentState);
        mSavedFragmentState = null;
        mState = ACTIVITY_CREATED;
        mChildFragmentManager.dispatchState(ACTIVITY_CREATED);
    }

    void performStart() {
        onStart();
        mState = STARTED;
        mChildFragmentManager.dispatchState(STARTED);
        if (mLoaderManager != null) {
            mLoaderManager.doStart();
        }
    }

    void performResume() {
        onResume();
        mState = RESUMED;
        mChildFragmentManager.dispatchState(RESUMED);
    }

    void performPause() {
        mChildFragmentManager.dispatchState(STARTED);
        mState = STARTED;
        onPause();
    }

    void performStop() {
        mChildFragmentManager.dispatchState(ACTIVITY_CREATED);
        if (mLoaderManager != null) {
            mLoaderManager.doStop();
        }
        mState = ACTIVITY_CREATED;
        onStop();
    }

    void performDestroyView() {
        mChildFragmentManager.dispatchState(CREATED);
        mState = CREATED;
        onDestroyView();
        if (mContainer != null && mView != null) {
            mContainer.removeView(mView);
        }
        mContainer = null;
        mView = null;
    }

    void performDestroy(boolean retaining) {
        mChildFragmentManager.dispatchState(INITIALIZING);
        mState = INITIALIZING;
        if (retaining) {
            mRetaining = true;
        } else {
            if (mLoaderManager != null) {
                mLoaderManager.doDestroy();
                mLoaderManager = null;
            }
            onDestroy();
        }
        onDetach();
        mHost = null;
        if (!retaining) {
            mFragmentManager = null;
        }
    }

    Bundle performSaveInstanceState() {
        // Only onSaveInstanceState and the child fragments go into this bundle. Unlike the
        // library, the state of the fragment's view hierarchy is neither saved nor restored here.
        Bundle state = new Bundle();
        onSaveInstanceState(state);
        if (mChildFragmentManager != null) {
            Bundle children = mChildFragmentManager.saveAllState();
            if (children != null) {
                state.putBundle(FragmentActivity.FRAGMENTS_TAG, children);
            }
        }
        return state;
    }

    boolean performCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        if (mHasMenu && mMenuVisible) {
            show = true;
            onCreateOptionsMenu(menu, inflater);
        }
        return mChildFragmentManager.dispatchCreateOptionsMenu(menu, inflater) | show;
    }

    boolean performOptionsItemSelected(MenuItem item) {
        if (mHasMenu && mMenuVisible && onOptionsItemSelected(item)) {
            return true;
        }
        return mChildFragmentManager.dispatchOptionsItemSelected(item);
    }

    boolean performContextItemSelected(MenuItem item) {
        return onContextItemSelected(item) || mChildFragmentManager.dispatchContextItemSelected(item);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + Integer.toHexString(System.identityHashCode(this))
                + (mTag != null ? " " + mTag : "") + "}";
    }
}
