/*
 * Subclasses call signIn or signInWithIdToken. Each wraps its grant in a TokenRequest, so both
 * share one background path in requestToken. The background step returns an Intent on success or
 * an error String, and onPostExecute picks the callback by that type. onSignInSuccess only records
 * the result and sets the activity result; the authenticator response is answered in finish. The
 * caller therefore gets the token only once the activity finishes.
 */
package com.fenvirio.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvirio.R;
import com.fenvirio.models.HarvestLog;

import java.io.IOException;

/**
 * Gets a token for an e-mail and password (or a Google id token) off the UI thread, keeps it in
 * AccountManager (type "com.fenvirio", token type "Full access", the refresh token as the
 * account's password, which the authenticator uses) and reports back on the UI thread through
 * onSignInSuccess or onSignInError. Started by the authenticator's addAccount, it answers the
 * AccountAuthenticatorResponse it was given when it finishes.
 */
public abstract class BaseSignInActivity extends AppCompatActivity {
    public static final String ACCOUNT_TYPE = "com.fenvirio";
    public static final String AUTH_TOKEN_TYPE = "Full access";

    /**
     * Non-null only when the activity was started through the authenticator; finish clears it so
     * the response is answered once.
     */
    private AccountAuthenticatorResponse authenticatorResponse;
    /**
     * Filled by onSignInSuccess; if it is still null at finish, the request is reported as
     * canceled.
     */
    private Bundle authenticatorResult;

    /**
     * A one-method callback lets the password grant and the id-token grant share requestToken.
     */
    private interface TokenRequest {
        OAuthTokenClient.Token request() throws IOException, OAuthTokenClient.TokenException;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null) {
            // Tells AccountManager that this activity has taken over the request, so the caller
            // keeps waiting for onResult or onError.
            authenticatorResponse.onRequestContinued();
        }
    }

    protected void signIn(final String email, final String password) {
        requestToken(email, new TokenRequest() {
            @Override
            public OAuthTokenClient.Token request() throws IOException, OAuthTokenClient.TokenException {
                return OAuthTokenClient.requestPasswordToken(email, password);
            }
        });
    }

    protected void signInWithIdToken(final String email, final String scope, final String idToken) {
        requestToken(email, new TokenRequest() {
            @Override
            public OAuthTokenClient.Token request() throws IOException, OAuthTokenClient.TokenException {
                return OAuthTokenClient.requestIdTokenToken(email, scope, idToken);
            }
        });
    }

    private void requestToken(final String email, final TokenRequest tokenRequest) {
        // The Object result is either the Intent from storeToken or an error message String.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // storeToken runs here too, so the AccountManager writes also stay off the UI
                    // thread.
                    return storeToken(email, tokenRequest.request());
                } catch (OAuthTokenClient.TokenException e) {
                    // The server's own description is shown as is. An I/O failure is logged and
                    // replaced by the localized connection message.
                    return e.getMessage();
                } catch (IOException e) {
                    HarvestLog.loge(e);
                    return getString(R.string.sign_in_failure_connection);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Anything that is not an Intent is the String message from doInBackground.
                if (result instanceof Intent) {
                    onSignInSuccess((Intent) result);
                } else {
                    onSignInError((String) result);
                }
            }
        }.execute();
    }

    /**
     * Only the first account of the type is ever used, so accounts of other names are removed.
     */
    private Intent storeToken(String email, OAuthTokenClient.Token token) {
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        Account account = new Account(email, ACCOUNT_TYPE);
        boolean exists = false;

        for (Account other : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (other.equals(account)) {
                exists = true;
            } else {
                accountManager.removeAccountExplicitly(other);
            }
        }

        if (exists) {
            // An existing account keeps its entry and only gets the new refresh token; a new one
            // is added with the refresh token as its password.
            accountManager.setPassword(account, token.refreshToken);
        } else {
            accountManager.addAccountExplicitly(account, token.refreshToken, null);
        }
        // Caches the access token under AUTH_TOKEN_TYPE, which is what the authenticator's
        // peekAuthToken reads for that type.
        accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, token.accessToken);

        // These extras become the bundle that finish passes to the authenticator response.
        Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, token.accessToken);
        return intent;
    }

    protected void onSignInSuccess(Intent intent) {
        // Kept so finish can answer the authenticator response with it.
        authenticatorResult = intent.getExtras();
        setResult(Activity.RESULT_OK, intent);
    }

    protected void onSignInError(String serverError) {
        // By default this only logs; subclasses override it to show the message.
        HarvestLog.loge("Sign in failed: " + serverError);
    }

    @Override
    public void finish() {
        if (authenticatorResponse != null) {
            if (authenticatorResult != null) {
                authenticatorResponse.onResult(authenticatorResult);
            } else {
                // Leaving without a successful sign-in reports a cancel to whoever asked for the
                // account or token.
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            authenticatorResponse = null;
        }
        super.finish();
    }
}
