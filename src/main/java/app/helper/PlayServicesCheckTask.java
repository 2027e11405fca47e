/*
 * Runs a network availability check off the main thread and hands the Boolean to a subclass's
 * onPostExecute.
 */
package app.helper;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import api.request.NetworkHelper;

public class PlayServicesCheckTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Held weakly so a pending task does not keep the activity alive; a collected context yields
     * false.
     */
    private WeakReference<Context> contextRef;

    public PlayServicesCheckTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (contextRef.get() != null) {
            return NetworkHelper.isNetworkAvailableFor(contextRef.get(), false);
        }
        return false;
    }
}
