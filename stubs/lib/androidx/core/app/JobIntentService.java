// Stand-in for androidx.core's JobIntentService: enqueued work (or an intent that starts the
// service) is queued and handed to onHandleWork one at a time on a background thread; the service
// stops itself when its queue is empty.
package androidx.core.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {
    private ExecutorService mExecutor;
    private int mPending;
    private int mLastStartId;

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        context.startService(new Intent(work).setComponent(new ComponentName(context, cls)));
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        synchronized (this) {
            mPending++;
            mLastStartId = startId;
        }
        mExecutor.execute(() -> {
            try {
                onHandleWork(intent);
            } finally {
                synchronized (JobIntentService.this) {
                    if (--mPending == 0) {
                        stopSelf(mLastStartId);
                    }
                }
            }
        });
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mExecutor.shutdown();
    }
}
