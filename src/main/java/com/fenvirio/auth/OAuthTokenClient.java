/*
 * Builds the form for each of the three grants and sends it through the one requestToken.
 * requestToken turns the JSON answer into a Token or a TokenException. The endpoint and user agent
 * are read from AuthConfig's static fields on every call, so a change to them applies to the next
 * request. execute blocks the calling thread until the answer arrives.
 */
package com.fenvirio.auth;

import api.request.NetworkHelper;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token requests: POST {scheme}://{auth host}/oauth2/token, form encoded, with the password,
 * refresh-token or Google id-token grant. The answer is {"access_token", "refresh_token", ...};
 * a refusal carries {"error", "error_description"}.
 */
public class OAuthTokenClient {

    public static class Token {
        public final String accessToken;
        public final String refreshToken;

        Token(String accessToken, String refreshToken) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }
    }

    /**
     * The server refused the grant; the message is its error description.
     */
    public static class TokenException extends Exception {
        TokenException(String message) {
            super(message);
        }
    }

    /**
     * The sign-in host of a domain, e.g. "id.example.com" for "example.com" (a port is kept).
     */
    public static String getAuthHost(String domain) {
        return "id." + domain;
    }

    public static Token requestPasswordToken(String email, String password) throws IOException, TokenException {
        FormBody.Builder form = new FormBody.Builder();
        form.add("grant_type", "password");
        form.add("username", email);
        form.add("password", password);
        return requestToken(form);
    }

    public static Token requestRefreshedToken(String refreshToken) throws IOException, TokenException {
        FormBody.Builder form = new FormBody.Builder();
        form.add("grant_type", "refresh_token");
        form.add("refresh_token", refreshToken);
        return requestToken(form);
    }

    /**
     * scope is sent only when given.
     */
    public static Token requestIdTokenToken(String email, String scope, String idToken) throws IOException, TokenException {
        FormBody.Builder form = new FormBody.Builder();
        form.add("grant_type", "google_id_token");
        form.add("email", email);
        form.add("id_token", idToken);
        if (scope != null) {
            form.add("scope", scope);
        }
        return requestToken(form);
    }

    private static Token requestToken(FormBody.Builder form) throws IOException, TokenException {
        Request.Builder builder = new Request.Builder();
        builder.url(AuthConfig.scheme + "://" + getAuthHost(AuthConfig.host) + "/oauth2/token");
        builder.header("Accept", "application/json");
        // The User-Agent header is set only after a user agent has been given.
        if (AuthConfig.userAgent != null) {
            builder.header("User-Agent", AuthConfig.userAgent);
        }
        builder.post(form.build());

        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = NetworkHelper.getClient().newCall(builder.build()).execute()) {
            // The body is read before the status is checked, so error answers can be parsed too.
            String body = response.body().string();
            try {
                JSONObject json = new JSONObject(body);
                if (response.isSuccessful()) {
                    // A missing access_token throws JSONException, which the catch turns into e.g.
                    // "HTTP 200". A missing refresh_token gives null.
                    return new Token(json.getString("access_token"), json.optString("refresh_token", null));
                }
                // Falls back from error_description to error, and then to the status, e.g. "HTTP
                // 401" for a body with neither.
                throw new TokenException(json.optString("error_description", json.optString("error", "HTTP " + response.code())));
            } catch (JSONException e) {
                // A body that is not JSON, such as an HTML gateway page on a 502, gives "HTTP
                // 502".
                throw new TokenException("HTTP " + response.code());
            }
        }
    }
}
