/*
 * Sends one locally edited favorite to the server as a persistent job that waits for network, then
 * saves the server's returned copy locally. It does nothing when the session is not ready, and any
 * throwable cancels the job instead of retrying it.
 */
package app.sync.tasks;

import android.util.Log;

import com.fenvirio.app.favorites.FavoriteStore;
import com.fenvirio.models.v2.Favorite;

import app.sync.ApiClient;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class FavoriteUpdateTask extends BaseSyncTask {

    private static final String TAG = "FAV_SYNC";
    private Favorite favorite;

    public FavoriteUpdateTask(Favorite favorite) {
        super(createConfig(favorite));
        this.favorite = favorite;
    }

    private static Params createConfig(Favorite favorite){
        Params config = new Params(1000);
        // Jobs for the same serverId share one group, so edits to a single favorite run one after
        // another in queue order.
        config.groupBy("favorites/" + favorite.serverId);
        config.requireNetwork();
        config.persist();
        return config;
    }

    @Override
    public void onRun() throws Throwable {
        if (!isSessionReady()){
            return;
        }
        Favorite result = ApiClient.execute(createRequest().updateFavorite(favorite.serverId, favorite.toRequest()));
        // The returned favorite gets the local row's _id before saving, so the saved record keeps
        // its local identity.
        result._id = favorite._id;
        FavoriteStore.save(result);
        Log.d(TAG, "Updated fav " + result.serverId);
    }

    @Override
    protected void onCancel(int retryCount, Throwable e) {
        // NOOP
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable e, int retryCount, int maxRetries) {
        return RetryConstraint.CANCEL;
    }

    @Override
    public void onAdded() {

    }
}
