/*
 * Runs the authenticator as a bound service: onCreate builds one Authenticator, and onBind gives
 * AccountManager that authenticator's binder. getAuthToken can end three ways: with a token
 * bundle, with a network error bundle, or with a sign-in intent. The stored refresh token and the
 * cached access token live in AccountManager, which BaseSignInActivity fills in. A refresh goes
 * over the network through OAuthTokenClient, and the rotated refresh token is written back before
 * the new access token is returned.
 */
package com.fenvirio.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.fenvirio.app.SignInActivity;
import com.fenvirio.models.HarvestLog;

import java.io.IOException;

/**
 * The account authenticator of type "com.fenvirio". addAccount hands back the sign-in screen
 * with the options it was given; getAuthToken gives the cached token, or a new one got with the
 * stored refresh token once the cached one was invalidated, or else the sign-in screen.
 */
public class AuthenticatorService extends Service {
    /**
     * Set in onCreate, which Android runs before onBind, so onBind never sees it null.
     */
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    public static class Authenticator extends AbstractAccountAuthenticator {
        private final Context context;

        public Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * The options are copied first and the response is added after, so an option with the same
         * key cannot replace the response. A bundle holding KEY_INTENT makes AccountManager start
         * that activity, which must then answer the response.
         */
        private Bundle signInIntent(AccountAuthenticatorResponse response, Bundle options) {
            Intent intent = new Intent(context, SignInActivity.class);
            if (options != null) {
                intent.putExtras(options);
            }
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            return signInIntent(response, options);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            AccountManager accountManager = AccountManager.get(context);
            // Gives only the cached token without asking the authenticator; it is null if none was
            // set or if the token was invalidated.
            String token = accountManager.peekAuthToken(account, authTokenType);
            // The refresh token is kept as the account's password by
            // BaseSignInActivity.storeToken.
            String refreshToken = accountManager.getPassword(account);

            if (token == null && refreshToken != null) {
                try {
                    OAuthTokenClient.Token fresh = OAuthTokenClient.requestRefreshedToken(refreshToken);
                    // The server's new refresh token replaces the stored one, so the next refresh
                    // sends the latest one.
                    accountManager.setPassword(account, fresh.refreshToken);
                    token = fresh.accessToken;
                } catch (IOException e) {
                    HarvestLog.loge(e);
                    Bundle result = new Bundle();
                    // A network failure comes back as an error rather than the sign-in screen, so
                    // the caller can retry. A refused grant (TokenException) is only logged and
                    // falls through to sign-in.
                    result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                    result.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
                    return result;
                } catch (OAuthTokenClient.TokenException e) {
                    HarvestLog.loge(e);
                }
            }

            if (token == null) {
                Bundle signIn = new Bundle();
                // Hands the account name to the sign-in screen under the "EMAIL" key.
                signIn.putString("EMAIL", account.name);
                return signInIntent(response, signIn);
            }

            // These are the keys AccountManager expects from a successful getAuthToken.
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // The label shown for a token type is the type string itself, e.g. "Full access".
            return authTokenType;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Says no features are supported, so any feature check on these accounts answers
            // false.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
