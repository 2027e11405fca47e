// Stand-in for androidx.localbroadcastmanager's LocalBroadcastManager: broadcasts inside the app.
// Each sent intent is matched against the registered filters and delivered to the matching
// receivers on the main thread. One instance per application (a new application, as in each
// Robolectric test, gets a fresh one).
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalBroadcastManager {
    private static final Object sLock = new Object();
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mHandler;
    private final Map<BroadcastReceiver, ArrayList<IntentFilter>> mReceivers = new LinkedHashMap<>();

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (sLock) {
            Context app = context.getApplicationContext();
            // androidx creates the instance once and keeps it for the process, whatever context
            // later calls pass.
            if (sInstance == null || sInstance.mAppContext != app) {
                sInstance = new LocalBroadcastManager(app);
            }
            return sInstance;
        }
    }

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            ArrayList<IntentFilter> filters = mReceivers.get(receiver);
            if (filters == null) {
                filters = new ArrayList<>(1);
                mReceivers.put(receiver, filters);
            }
            filters.add(filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            mReceivers.remove(receiver);
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        final ArrayList<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (mReceivers) {
            String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
            for (Map.Entry<BroadcastReceiver, ArrayList<IntentFilter>> entry : mReceivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                            intent.getCategories(), "LocalBroadcastManager") >= 0) {
                        targets.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mHandler.post(() -> {
            for (BroadcastReceiver receiver : targets) {
                boolean registered;
                synchronized (mReceivers) {
                    // Only whether the receiver is registered now is checked, so one unregistered
                    // and registered again before this runs still gets the intent; androidx drops
                    // it.
                    registered = mReceivers.containsKey(receiver);
                }
                if (registered) {
                    receiver.onReceive(mAppContext, intent);
                }
            }
        });
        return true;
    }
}
