/*
 * Builds a Google Sign-In API client bound to an activity and starts sign-in and sign-out on it.
 * startSignIn first runs a background connectivity check. If that passes, it launches the sign-in
 * intent under RC_SIGN_IN, from the fragment when one is given and otherwise from the activity. If
 * it fails, an alert is shown.
 */
package app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.fenvirio.R;

public class GoogleSignInHelper {

    /**
     * Request code passed to startActivityForResult; the receiving onActivityResult must compare
     * against it to recognise the sign-in result.
     */
    public static final int RC_SIGN_IN = 9002;

    public static GoogleApiClient createClient(FragmentActivity activity,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        return createClientWithToken(activity, connectionFailedListener, null);
    }

    public static GoogleApiClient createClientWithToken(FragmentActivity activity,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener, String existingToken) {
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        optionsBuilder.requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com");

        optionsBuilder.requestEmail();
        // A server auth code is requested only when existingToken is non-null; createClient passes
        // null, so that path never asks for one.
        if (existingToken != null) {
            optionsBuilder.requestServerAuthCode(existingToken);
        }
        GoogleSignInOptions options = optionsBuilder.build();

        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(activity);
        // enableAutoManage ties connecting and disconnecting to the activity's lifecycle and
        // reports connection failures to the given listener.
        clientBuilder.enableAutoManage(activity, connectionFailedListener);
        clientBuilder.addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, options);
        return clientBuilder.build();
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    public static void startSignIn(final Activity activity, final Fragment fragment, final GoogleApiClient client) {
        new PlayServicesCheckTask(activity) {
            // Runs on the main thread with the result of PlayServicesCheckTask's network check;
            // false shows an alert instead of starting sign-in.
            @Override protected void onPostExecute(Boolean isConnected) {
                if (isConnected) {
                    Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(client);
                    // The fragment is preferred so the result reaches the fragment's
                    // onActivityResult rather than the activity's.
                    if (fragment != null) {
                        fragment.startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
                    else {
                        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
                }
                else {
                    ViewUtils.showAlert(activity, activity.getString(R.string.sign_in_not_connected));
                }
            }
        }.execute();
    }

    public static void signOut(GoogleApiClient client) {
        // Skipped unless client.isConnected() is true. The callback only logs the status.
        if (client.isConnected()) {
            com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(client).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    Log.d("GoogleSignIn", "signOut:onResult:" + status);
                }
            });
        }
    }
}
