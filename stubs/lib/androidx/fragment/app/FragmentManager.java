// Stand-in for androidx.fragment's FragmentManager: keeps the fragments added to an activity (or,
// as a child manager, to a fragment), runs their transactions and moves them along the host's
// lifecycle; saves them with the host's state and makes them again when the host is re-created.
package androidx.fragment.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    FragmentActivity mHost;
    final Fragment mParent;
    final ArrayList<Fragment> mAdded = new ArrayList<>();
    int mCurState = Fragment.INITIALIZING;
    private final ArrayList<FragmentTransaction> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExecCommit = this::execPendingActions;

    FragmentManager(FragmentActivity host, Fragment parent) {
        mHost = host;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag != null) {
            for (int i = mAdded.size() - 1; i >= 0; i--) {
                Fragment f = mAdded.get(i);
                if (tag.equals(f.mTag)) {
                    return f;
                }
            }
        }
        return null;
    }

    Fragment findFragmentByWho(String who) {
        for (Fragment f : mAdded) {
            if (f.mWho.equals(who)) {
                return f;
            }
            Fragment child = f.mChildFragmentManager != null
                    ? f.mChildFragmentManager.findFragmentByWho(who) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    // ---- transactions ----

    void enqueue(FragmentTransaction transaction, boolean allowStateLoss) {
        checkStateLoss(allowStateLoss);
        mPending.add(transaction);
        if (mPending.size() == 1) {
            mHandler.post(mExecCommit);
        }
    }

    /**
     * Runs the transaction at once, without the checks the library makes before executing
     * transactions. The library throws IllegalStateException off the main thread and while
     * transactions are already running. Here a commitNow from inside another transaction simply
     * runs nested inside it.
     */
    void execSingle(FragmentTransaction transaction, boolean allowStateLoss) {
        checkStateLoss(allowStateLoss);
        transaction.run();
    }

    private void checkStateLoss(boolean allowStateLoss) {
        if (!allowStateLoss && mHost != null && mHost.mStateSaved) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
    }

    /**
     * Drains the queue with no main-thread or re-entry check, where the library throws
     * IllegalStateException in either case.
     */
    void execPendingActions() {
        mHandler.removeCallbacks(mExecCommit);
        while (!mPending.isEmpty()) {
            mPending.remove(0).run();
        }
    }

    void addFragment(Fragment f) {
        if (mAdded.contains(f)) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        mAdded.add(f);
        f.mAdded = true;
        f.mFragmentManager = this;
        moveToState(f, mCurState);
        if (f.mHasMenu && f.mMenuVisible && mHost != null) {
            mHost.invalidateOptionsMenu();
        }
    }

    void removeFragment(Fragment f) {
        if (mAdded.remove(f)) {
            f.mAdded = false;
            moveToState(f, Fragment.INITIALIZING);
            if (f.mHasMenu && f.mMenuVisible && mHost != null) {
                mHost.invalidateOptionsMenu();
            }
        }
    }

    ViewGroup findContainer(int id) {
        View view = mParent != null
                ? (mParent.mView != null ? mParent.mView.findViewById(id) : null)
                : mHost.findViewById(id);
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    // ---- lifecycle ----

    void dispatchState(int state) {
        boolean rising = state > mCurState;
        mCurState = state;
        if (rising && state >= Fragment.ACTIVITY_CREATED) {
            execPendingActions();
        }
        for (Fragment f : new ArrayList<>(mAdded)) {
            moveToState(f, state);
        }
    }

    void moveToState(Fragment f, int newState) {
        while (f.mState < newState) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.performAttach(mHost, this);
                    f.performCreate();
                    break;
                case Fragment.CREATED:
                    f.performCreateView();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.performStart();
                    break;
                default:
                    f.performResume();
                    break;
            }
        }
        while (f.mState > newState) {
            switch (f.mState) {
                case Fragment.RESUMED:
                    f.performPause();
                    break;
                case Fragment.STARTED:
                    f.performStop();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.performDestroyView();
                    break;
                default:
                    f.performDestroy(f.mRetaining);
                    break;
            }
        }
    }

    // ---- menus ----

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mState >= Fragment.CREATED) {
                show |= f.performCreateOptionsMenu(menu, inflater);
            }
        }
        return show;
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mState >= Fragment.CREATED && f.performOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    boolean dispatchContextItemSelected(MenuItem item) {
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mState >= Fragment.CREATED && f.performContextItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    // ---- saved state ----

    Bundle saveAllState() {
        execPendingActions();
        if (mAdded.isEmpty()) {
            return null;
        }
        ArrayList<Bundle> added = new ArrayList<>();
        for (Fragment f : mAdded) {
            Bundle b = new Bundle();
            b.putString("class", f.getClass().getName());
            b.putString("who", f.mWho);
            b.putString("tag", f.mTag);
            b.putInt("id", f.mContainerId);
            b.putBundle("arguments", f.mArguments);
            b.putBundle("state", f.mState >= Fragment.CREATED
                    ? f.performSaveInstanceState() : f.mSavedFragmentState);
            added.add(b);
        }
        Bundle state = new Bundle();
        state.putParcelableArrayList("added", added);
        return state;
    }

    void restoreAllState(Bundle state, List<Fragment> retained) {
        if (state == null) {
            return;
        }
        ArrayList<Bundle> added = state.getParcelableArrayList("added");
        for (Bundle b : added) {
            Fragment f = null;
            if (retained != null) {
                for (Fragment r : retained) {
                    if (r.mWho.equals(b.getString("who"))) {
                        f = r;
                    }
                }
            }
            if (f == null) {
                try {
                    f = (Fragment) mHost.getClassLoader().loadClass(b.getString("class"))
                            .getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Unable to instantiate fragment "
                            + b.getString("class") + ": make sure class name exists, is public, "
                            + "and has an empty constructor that is public", e);
                }
                f.mWho = b.getString("who");
                f.mArguments = b.getBundle("arguments");
            }
            f.mTag = b.getString("tag");
            f.mContainerId = b.getInt("id");
            f.mSavedFragmentState = b.getBundle("state");
            f.mFragmentManager = this;
            f.mAdded = true;
            mAdded.add(f);
        }
    }
}
