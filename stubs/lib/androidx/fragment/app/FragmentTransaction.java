// Stand-in for androidx.fragment's FragmentTransaction: a set of add, replace and remove
// operations that its FragmentManager runs together, later on the main thread (commit) or at once
// (commitNow).
package androidx.fragment.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private static final int OP_ADD = 1;
    private static final int OP_REPLACE = 2;
    private static final int OP_REMOVE = 3;

    private final FragmentManager mManager;
    private final ArrayList<Object[]> mOps = new ArrayList<>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return doAddOp(0, fragment, tag, OP_ADD);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return doAddOp(containerViewId, fragment, null, OP_ADD);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return doAddOp(containerViewId, fragment, tag, OP_ADD);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        if (containerViewId == 0) {
            throw new IllegalArgumentException("Must use non-zero containerViewId");
        }
        return doAddOp(containerViewId, fragment, tag, OP_REPLACE);
    }

    public FragmentTransaction remove(Fragment fragment) {
        mOps.add(new Object[] {OP_REMOVE, fragment});
        return this;
    }

    /**
     * Unlike the library, there is no check that the fragment class is public and not anonymous or
     * a non-static member class. The library throws IllegalStateException for such a class so that
     * it can re-create the fragment from saved state.
     */
    private FragmentTransaction doAddOp(int containerViewId, Fragment fragment, String tag, int op) {
        if (tag != null) {
            if (fragment.mTag != null && !tag.equals(fragment.mTag)) {
                throw new IllegalStateException("Can't change tag of fragment " + fragment
                        + ": was " + fragment.mTag + " now " + tag);
            }
            fragment.mTag = tag;
        }
        if (containerViewId != 0) {
            if (fragment.mContainerId != 0 && fragment.mContainerId != containerViewId) {
                throw new IllegalStateException("Can't change container ID of fragment " + fragment
                        + ": was " + fragment.mContainerId + " now " + containerViewId);
            }
            fragment.mContainerId = containerViewId;
        }
        mOps.add(new Object[] {op, fragment});
        return this;
    }

    public int commit() {
        markCommitted();
        mManager.enqueue(this, false);
        return -1;
    }

    public int commitAllowingStateLoss() {
        markCommitted();
        mManager.enqueue(this, true);
        return -1;
    }

    public void commitNowAllowingStateLoss() {
        markCommitted();
        mManager.execSingle(this, true);
    }

    private void markCommitted() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
    }

    void run() {
        for (Object[] op : mOps) {
            Fragment f = (Fragment) op[1];
            int cmd = (Integer) op[0];
            if (cmd == OP_REMOVE) {
                mManager.removeFragment(f);
                continue;
            }
            if (cmd == OP_REPLACE) {
                for (Fragment old : new ArrayList<>(mManager.mAdded)) {
                    if (old != f && old.mContainerId == f.mContainerId) {
                        mManager.removeFragment(old);
                    }
                }
            }
            mManager.addFragment(f);
        }
    }
}
