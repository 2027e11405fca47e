/*
 * Creates a local favorite on the server, then saves the server's copy through FavoriteStore under
 * the local row id. The job waits for network, is persisted by the queue, and never retries: every
 * throwable cancels it without an event.
 */
package app.sync.tasks;

import android.util.Log;

import com.fenvirio.app.favorites.FavoriteStore;
import com.fenvirio.models.v2.Favorite;

import app.sync.ApiClient;
import com.birbit.android.jobqueue.RetryConstraint;

/**
 * Synchronizes a new favorite to the server
 */
public class FavoriteCreateTask extends BaseSyncTask {
    /**
     * Source of both the request body and the local _id that is copied onto the response.
     */
    private Favorite favorite;

    public FavoriteCreateTask(Favorite fav) {
        super(createParams());
        favorite = fav;
    }

    /**
     * Same requireNetwork() and persist() setup as FavoriteDeleteTask, without groupBy().
     */
    private static com.birbit.android.jobqueue.Params createParams() {
        com.birbit.android.jobqueue.Params params = new com.birbit.android.jobqueue.Params(1000);
        params.requireNetwork();
        params.persist();
        return params;
    }

    @Override
    public void onRun() throws Throwable {
        // Without a session the job ends with no request and no event.
        if (!isSessionReady()) {
            return;
        }
        ApiClient.RestApi api = createRequest();
        Favorite created = ApiClient.execute(api.createFavorite(favorite.toRequest()));
        // Copying the local _id keeps the saved server copy tied to the same local record.
        created._id = favorite._id;
        FavoriteStore.save(created);
        Log.d("FAV_SYNC", "Created fav " + created.serverId);
    }

    /**
     * Every failure returns CANCEL and posts no event.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable error, int runCount, int maxRetries) {
        return RetryConstraint.CANCEL;
    }

    @Override
    public void onAdded() {}

    @Override
    protected void onCancel(int runCount, Throwable error) {}
}
