// Stand-in for play-services' Auth: the sign-in Api and GoogleSignInApi. No Google account
// chooser exists here. The sign-in intent (action com.google.android.gms.auth.GOOGLE_SIGN_IN)
// reaches no activity, and whoever answers it (a test) puts the string extras "email" and
// "idToken" into the result intent: with an e-mail the result is a success carrying that account,
// without one a failure (status 12500, "Sign in failed"). Signing out always succeeds.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra("email");
            if (email == null) {
                return new GoogleSignInResult(null, new Status(12500, "Sign in failed"));
            }
            return new GoogleSignInResult(new GoogleSignInAccount(email, data.getStringExtra("idToken")),
                    new Status(0, null));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<Status>() {
                @Override
                public void setResultCallback(ResultCallback<? super Status> callback) {
                    callback.onResult(new Status(0, null));
                }
            };
        }
    };

    private Auth() {
    }
}
