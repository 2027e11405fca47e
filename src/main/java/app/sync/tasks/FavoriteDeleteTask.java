/*
 * Deletes one favorite on the server by id once network is available. It runs as a persisted job
 * that is cancelled on any failure without posting anything.
 */
package app.sync.tasks;

import android.util.Log;

import app.sync.ApiClient;
import com.birbit.android.jobqueue.RetryConstraint;

/**
 * Synchronizes favorite deletion to the server
 */
public class FavoriteDeleteTask extends BaseSyncTask {
    private long favoriteId;

    public FavoriteDeleteTask(long id) {
        super(createParams(id));
        favoriteId = id;
    }

    private static com.birbit.android.jobqueue.Params createParams(long favId) {
        com.birbit.android.jobqueue.Params params = new com.birbit.android.jobqueue.Params(1000);
        // Groups jobs per favorite, so jobs sharing an id run one at a time; for example, id 42
        // uses the group favorites/42.
        params.groupBy("favorites/" + favId);
        params.requireNetwork();
        params.persist();
        return params;
    }

    @Override
    public void onRun() throws Throwable {
        // Without a session the job ends with no request.
        if (!isSessionReady()) {
            return;
        }
        ApiClient.RestApi api = createRequest();
        ApiClient.execute(api.deleteFavorite(favoriteId));
        Log.d("FAV_SYNC", "Deleted fav " + favoriteId);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable error, int runCount, int maxRetries) {
        // Every failure returns CANCEL, posted nowhere.
        return RetryConstraint.CANCEL;
    }

    @Override
    public void onAdded() {}

    @Override
    protected void onCancel(int runCount, Throwable error) {}
}
