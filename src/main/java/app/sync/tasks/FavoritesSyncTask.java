/*
 * Reconciles the current account's favorites with the server in one pass, ending in one of three
 * outcomes: push local favorites up, do nothing, or replace the local set with the server's. It
 * reads the last-sync time, fetches the full server list, compares newest update times and counts,
 * acts, and then records the current time as the last sync. singleInstanceBy merges duplicate
 * queued jobs with the same id. The job sets no network or persistence requirement, so it checks
 * the network and session itself and returns early without updating the last-sync time.
 */
package app.sync.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.favorites.FavoriteStore;
import com.fenvirio.models.v2.Favorite;

import api.request.NetworkHelper;
import app.sync.ApiClient;
import app.helper.AppPreferences;
import app.model.ErrorResult;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import java.util.Date;

public class FavoritesSyncTask extends BaseSyncTask {

    private static final String TAG = "FAV_SYNC";
    private final ErrorResult syncState;

    public FavoritesSyncTask() {
        super(createConfig());
        syncState = new ErrorResult();
    }

    private static Params createConfig(){
        Params config = new Params(500);
        config.singleInstanceBy(TAG);
        return config;
    }

    @Override
    public void onRun() throws Throwable {
        Context context = getApplicationContext();
        if (!NetworkHelper.isNetworkAvailable(context)){
            return;
        }
        if (!isSessionReady()){
            return;
        }

        long lastSync = AppPreferences.getFavsLastSync(context);

        Favorite.ResponseList response = ApiClient.execute(createRequest().getFavorites());

        long localLastUpdated = FavoriteStore.lastUpdatedAt();
        long serverLastUpdated = FavoriteStore.latestUpdate(response.favorites);
        int deviceFavoritesCount = FavoriteStore.countServerFavorites();
        int serverFavoritesCount = response.favorites.size();

        Log.d(TAG, "<<< Start fav sync >>>");
        Log.d(TAG, "Local modified: " + localLastUpdated);
        Log.d(TAG, "Server modified: " + serverLastUpdated);
        Log.d(TAG, "Local count: " + deviceFavoritesCount);
        Log.d(TAG, "Server count: " + serverFavoritesCount);
        Log.d(TAG, "Last sync: " + lastSync);

        SQLiteDatabase database = HarvestApplication.getDatabaseHelper().getWritableDatabase();

        // Local data is kept when the server is no newer and either the counts match or the stored
        // lastSync is not positive. Example: server 100 and local 150 with counts 5 and 4 take
        // this branch when lastSync is 0, but the pull branch when lastSync is 1700.
        if (serverLastUpdated <= localLastUpdated && (serverFavoritesCount == deviceFavoritesCount || lastSync <= 0)){
            // Pushing happens only on a first sync where the server's newest update time is 0 and
            // local favorites have a positive update time; every other case in this branch is a
            // no-op.
            if (serverLastUpdated == 0 && localLastUpdated > 0 && lastSync == 0){
                Log.d(TAG, "Pushing from app...");
                // push from app to server
                DatabaseCompartment.QueryBuilder where = CupboardFactory.cupboard().withDatabase(database).query(Favorite.class);
                where.withSelection("userId = ?", String.valueOf(HarvestApplication.getCurrentAccount().getId()));
                Cursor c = where.getCursor();
                try {
                for (Favorite fav : CupboardFactory.cupboard().withCursor(c).list(Favorite.class)){
                    // Favorites without a taskId are skipped and stay local only.
                    if (fav.taskId == null) continue;
                    Favorite result = ApiClient.execute(createRequest().createFavorite(fav.toRequest()));
                    result._id = fav._id;
                    FavoriteStore.save(result);
                }
                } finally {
                    // The finally block closes the cursor even when an API call fails partway
                    // through the loop.
                    c.close();
                }
            } else {
                Log.d(TAG, "No action required.");
            }
        } else {
            Log.d(TAG, "Pulling from server...");
            //delete all local favorites
            DatabaseCompartment deleteRequest = CupboardFactory.cupboard().withDatabase(database);
            String userId = String.valueOf(HarvestApplication.getCurrentAccount().getId());
            // Removes every local favorite of the current account, including unsynced ones, before
            // the server list is written.
            deleteRequest.delete(Favorite.class, "userId = " + userId);
            // create favorites
            for (Favorite fav : response.favorites){
                fav.commit(database);
            }

            // Only a pull posts a success result to the main thread; the push and no-op paths
            // finish without posting.
            syncState.success = true;
            postToMain(syncState);
        }
        // Both branches reach this line, but an exception from the API or the database skips it,
        // so the next run still sees the old lastSync.
        AppPreferences.setFavsLastSync(getApplicationContext(), new Date().getTime());
        Log.d(TAG, "<<< End fav sync >>>");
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
