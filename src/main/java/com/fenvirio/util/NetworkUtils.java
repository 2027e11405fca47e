/*
 * Network helpers: a per-thread HTTP client with fixed timeouts, a handler that reacts to
 * connectivity broadcasts by restarting command processing and rebroadcasting the status, and a
 * user-agent builder. The client cache is the only shared state, and it is kept per thread, so
 * each thread builds and reuses its own client.
 */
package com.fenvirio.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.fenvirio.ActivityUtils;
import com.fenvirio.api.HarvestCommandService;
import com.fenvirio.app.AbstractCommandActivity;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkUtils {

    public static final String NETWORK_STATUS_CHANGED = "NETWORK_STATUS_CHANGED";
    public static final String CONNECTED = "CONNECTED";

    private static ThreadLocal<HttpClient> clientThreadLocal = new ThreadLocal<HttpClient>();

    public static HttpClient getHttpClient() {

        // Lazily creates one client for the calling thread and returns that same instance on later
        // calls from the same thread; timeouts are in milliseconds, 10 s to connect and 60 s
        // waiting for data.
        HttpClient ret = clientThreadLocal.get();
        if (ret == null) {
            HttpParams params = new BasicHttpParams();
            int cto = 10000;
            HttpConnectionParams.setConnectionTimeout(params, cto);
            int so = 60000;
            HttpConnectionParams.setSoTimeout(params, so);
            ret = new DefaultHttpClient(params);
            clientThreadLocal.set(ret);
        }
        return ret;
    }

    public static void handleNetworkReconnect(AbstractCommandActivity activity, Intent intent) {
        // Precondition: the intent carries the network info extra; without it this line or the
        // next throws a NullPointerException.
        NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (networkInfo.isConnected()) {
            ActivityUtils.logi(NetworkUtils.class, "Got connection.  Call command processor in case anything is waiting");
            HarvestCommandService.startMe(activity, null);
        }
        // Sent whether or not the link is up, with CONNECTED holding the current state.
        Intent notifyIntent = new Intent(NETWORK_STATUS_CHANGED);
        notifyIntent.putExtra(CONNECTED, networkInfo.isConnected());
        activity.sendBroadcast(notifyIntent);
    }

    public static String buildUserAgent(Context context) {

        String myVersion;
        try {
            myVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            myVersion = "???";
            ActivityUtils.loge(NetworkUtils.class, e);
        }
        // Gives the fixed prefix with the OS release in parentheses, then the app version,
        // manufacturer and model; e.g. release 4.4 and version 2.1 give prefix(4.4) 2.1 followed
        // by the device fields, and "???" takes the version's place when the package lookup fails.
        StringBuilder ret = new StringBuilder("HarvestDroid(" + Build.VERSION.RELEASE + ") " + myVersion);
        ret.append(" ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL);

        return ret.toString();

    }
}
