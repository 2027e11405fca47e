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

import d.b.a.a.o_2;
import d.b.a.a.q;

import j.a.a.e_2;
import j.a.a.g_2;

import java.util.Date;

/**
 * Replaces local favorites with the server list when the server is newer, or when counts differ
 * after an earlier sync. Pushes local favorites only on a first sync when the server has none.
 */
public class FavoritesSyncTask extends BaseSyncTask {

    private static final String TAG = "FAV_SYNC";
    private final ErrorResult syncState;

    public FavoritesSyncTask() {
        super(createConfig());
        syncState = new ErrorResult();
    }

    private static o_2 createConfig(){
        o_2 config = new o_2(500);
        config.l(TAG);
        return config;
    }

    @Override
    public void n() throws Throwable {
        Context context = b();
        // Both early returns leave the last-sync stamp untouched, so the next run still sees the
        // earlier value.
        if (!NetworkHelper.isNetworkAvailable(context)){
            return;
        }
        if (!isSessionReady()){
            return;
        }

        long lastSync = AppPreferences.getFavsLastSync(context);

        // The fetch runs before any decision, so an API or network error ends the run before any
        // local change or stamp.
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

        // A count mismatch alone pulls only when lastSync > 0; with no recorded sync, only a newer
        // server timestamp pulls.
        if (serverLastUpdated <= localLastUpdated && (serverFavoritesCount == deviceFavoritesCount || lastSync <= 0)){
            // Push happens only before any recorded sync, when the server reports no updates and
            // local data exists.
            if (serverLastUpdated == 0 && localLastUpdated > 0 && lastSync == 0){
                Log.d(TAG, "Pushing from app...");
                // push from app to server
                g_2.b where = e_2.a().k(database).k(Favorite.class);
                where.h("userId = ?", String.valueOf(HarvestApplication.getCurrentAccount().getId()));
                Cursor c = where.c();
                for (Favorite fav : e_2.a().j(c).d(Favorite.class)){
                    // Favorites without a task are never sent.
                    if (fav.taskId == null) continue;
                    Favorite result = ApiClient.execute(createRequest().createFavorite(fav.toRequest()));
                    // Carry the local _id over so the stored server copy stays tied to the same
                    // local row.
                    result._id = fav._id;
                    FavoriteStore.save(result);
                }
                c.close();
            } else {
                Log.d(TAG, "No action required.");
            }
        } else {
            Log.d(TAG, "Pulling from server...");
            //delete all local favorites
            g_2 deleteRequest = e_2.a().k(database);
            String userId = String.valueOf(HarvestApplication.getCurrentAccount().getId());
            deleteRequest.e(Favorite.class, "userId = " + userId);
            // create favorites
            for (Favorite fav : response.favorites){
                fav.commit(database);
            }

            syncState.success = true;
            // Listeners are notified only after a pull.
            postToMain(syncState);
        }
        // Stamped after every completed run, including "no action", so the push branch, which
        // needs lastSync == 0, can only run before the first stamp.
        AppPreferences.setFavsLastSync(b(), new Date().getTime());
        Log.d(TAG, "<<< End fav sync >>>");
    }

    @Override
    protected void m(int retryCount, Throwable e) {
        // NOOP
    }

    @Override
    protected q s(Throwable e, int retryCount, int maxRetries) {
        return q.f;
    }

    @Override
    public void l() {

    }
}
