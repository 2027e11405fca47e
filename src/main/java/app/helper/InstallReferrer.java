/*
 * Reports the Play install referrer to Firebase Analytics once per install. trackInstallReferrer
 * connects to the referrer service only when no referrer has been stored yet. On a successful
 * setup, sendReferrer reads the value, logs a "new_install" event with it and stores it, so later
 * launches skip the work.
 */
package app.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvirio.models.Preferences;

public class InstallReferrer {

	private static boolean hasReferrer(Context context){
		SharedPreferences preferences = Preferences.getUserPreferences(context);
		String referrer = preferences.getString("install_referrer", null);
		// The stored value serves only as a marker that reporting already happened.
		return referrer != null;
	}

	private static void sendReferrer(Context context, com.android.installreferrer.api.InstallReferrerClient referrerClient){
        try {
            String installReferrer = referrerClient.getInstallReferrer().getInstallReferrer();
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putString("referrer", installReferrer);
            firebaseAnalytics.logEvent("new_install", params);
            // Saved only after the event is logged; when reading the referrer throws
            // RemoteException, nothing is stored, so a later call tries again.
            saveReferrer(context, installReferrer);
            Log.d("REFERRER", "referrer sent: " + installReferrer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}

	private static void saveReferrer(Context context, String installReferrer){
		SharedPreferences.Editor editor = Preferences.getUserPreferences(context).edit();
		editor.putString("install_referrer", installReferrer);
		editor.apply();
	}

	public static void trackInstallReferrer(final Context context){
		if(!hasReferrer(context)){
            final com.android.installreferrer.api.InstallReferrerClient referrerClient = com.android.installreferrer.api.InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new com.android.installreferrer.api.InstallReferrerStateListener(){
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only response code 0 leads to reading the referrer; any other code leaves
                    // nothing stored, so the next call retries.
                    if(responseCode == 0){
                        sendReferrer(context, referrerClient);
                    }
                    // The connection is closed after every setup result, whether it succeeded or
                    // not.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {

                }
            });
		}
	}


}
