// Stand-in for play-services' GoogleSignInOptions and its Builder: what a sign-in asks for (an
// e-mail, an id token for a server client id, a server auth code).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * The default here requests nothing, while play-services' DEFAULT_SIGN_IN asks for the user's
     * ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null, null);

    final boolean requestEmail;
    final String idTokenClientId;
    final String serverAuthCodeClientId;

    private GoogleSignInOptions(boolean requestEmail, String idTokenClientId, String serverAuthCodeClientId) {
        this.requestEmail = requestEmail;
        this.idTokenClientId = idTokenClientId;
        this.serverAuthCodeClientId = serverAuthCodeClientId;
    }

    public static final class Builder {
        private boolean requestEmail;
        private String idTokenClientId;
        private String serverAuthCodeClientId;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
            idTokenClientId = options.idTokenClientId;
            serverAuthCodeClientId = options.serverAuthCodeClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            serverAuthCodeClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, idTokenClientId, serverAuthCodeClientId);
        }
    }
}
