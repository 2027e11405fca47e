// Stand-in for androidx.fragment's FragmentActivity: an activity that hosts support fragments and
// loaders. It moves its fragments along its own lifecycle, hands its options and context menu
// calls on to them, routes the results of activities they start back to them, and saves and
// re-creates them with its state (fragments that retain their instance are kept across a
// configuration change).
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends Activity directly, while the library's FragmentActivity extends androidx
 * ComponentActivity, so the members that ComponentActivity adds are absent here.
 */
public class FragmentActivity extends Activity {
    static final String FRAGMENTS_TAG = "android:support:fragments";
    private static final String REQUESTS_TAG = "android:support:requests";

    final FragmentManager mFragments = new FragmentManager(this, null);
    boolean mStateSaved;
    private LoaderManager mLoaderManager;
    private SparseArray<String> mPendingResults = new SparseArray<>();
    private int mNextRequestIndex;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    public LoaderManager getSupportLoaderManager() {
        if (mLoaderManager == null) {
            mLoaderManager = new LoaderManager();
            if (mFragments.mCurState >= Fragment.STARTED) {
                mLoaderManager.doStart();
            }
        }
        return mLoaderManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mFragments.restoreAllState(savedInstanceState.getBundle(FRAGMENTS_TAG),
                    (List<Fragment>) getLastNonConfigurationInstance());
            ArrayList<String> requests = savedInstanceState.getStringArrayList(REQUESTS_TAG);
            for (int i = 0; requests != null && i < requests.size(); i += 2) {
                int index = Integer.parseInt(requests.get(i));
                mPendingResults.put(index, requests.get(i + 1));
                mNextRequestIndex = Math.max(mNextRequestIndex, index + 1);
            }
        }
        mStateSaved = false;
        mFragments.dispatchState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStateSaved = false;
        mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
        mFragments.dispatchState(Fragment.STARTED);
        if (mLoaderManager != null) {
            mLoaderManager.doStart();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mStateSaved = false;
        mFragments.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle fragments = mFragments.saveAllState();
        mStateSaved = true;
        if (fragments != null) {
            outState.putBundle(FRAGMENTS_TAG, fragments);
        }
        ArrayList<String> requests = new ArrayList<>();
        for (int i = 0; i < mPendingResults.size(); i++) {
            requests.add(String.valueOf(mPendingResults.keyAt(i)));
            requests.add(mPendingResults.valueAt(i));
        }
        outState.putStringArrayList(REQUESTS_TAG, requests);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStateSaved = true;
        mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
        if (mLoaderManager != null) {
            mLoaderManager.doStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatchState(Fragment.CREATED);
        mFragments.dispatchState(Fragment.INITIALIZING);
        if (mLoaderManager != null) {
            mLoaderManager.doDestroy();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        ArrayList<Fragment> retained = new ArrayList<>();
        for (Fragment f : mFragments.mAdded) {
            if (f.mRetainInstance) {
                f.mRetaining = true;
                retained.add(f);
            }
        }
        return retained.isEmpty() ? null : retained;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        boolean show = super.onCreatePanelMenu(featureId, menu);
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            show |= mFragments.dispatchCreateOptionsMenu(menu, getMenuInflater());
        }
        return show;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) {
            return true;
        }
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            return mFragments.dispatchOptionsItemSelected(item);
        }
        if (featureId == Window.FEATURE_CONTEXT_MENU) {
            return mFragments.dispatchContextItemSelected(item);
        }
        return false;
    }

    /** Starts an activity for a fragment; its result comes back to that fragment. */
    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode == -1) {
            startActivityForResult(intent, -1);
            return;
        }
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
        int index = mNextRequestIndex++;
        mPendingResults.put(index, fragment.mWho);
        startActivityForResult(intent, ((index + 1) << 16) + (requestCode & 0xffff));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode >> 16;
        if (index != 0) {
            index--;
            String who = mPendingResults.get(index);
            mPendingResults.remove(index);
            Fragment fragment = who != null ? mFragments.findFragmentByWho(who) : null;
            if (fragment != null) {
                fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
