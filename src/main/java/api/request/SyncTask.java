/*
 * Base for one API call. Subclasses give the URL path and a response parser, and may override
 * hooks for content type, offline mode, priority, binary replies and request decoration. fetch
 * gets an auth token for the first account of type com.fenvirio, sets it on the ApiRequest this
 * task owns and delegates the call. Failures become force-login or sign-in broadcasts, or a null
 * result. Start and end broadcasts use actions derived from the runtime class name.
 */
package api.request;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import app.error.BaseApiException;
import app.error.ParseFailureException;
import app.error.RateLimitException;
import app.helper.AccountSession;

import com.fenvirio.models.Account;
import com.fenvirio.models.HarvestLog;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import okhttp3.Request;

import org.w3c.dom.Document;

public abstract class SyncTask {

    private ApiRequest syncSession;
    private AccountManager accountManager;

    private Context context;
    /**
     * attempts counts fetch calls and is never reset, so one task instance allows a single retry
     * over its whole life.
     */
    private int attempts = 0;

    private static final SimpleDateFormat timestampFormat;

    static {
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    SyncTask(Account account, Context context) {
        this(account.getAccountId(), context);
    }

    SyncTask(Long accountId, Context context) {
        this(accountId, null, context);
    }

    SyncTask(String domain, Context context) {
        this(null, domain, context);
    }

    /**
     * Every constructor ends here. The task creates its own ApiRequest and passes itself in.
     */
    SyncTask(Long accountId, String domain, Context context) {
        syncSession = new ApiRequest(accountId, domain, this);
        this.context = context;
        accountManager = AccountManager.get(this.context.getApplicationContext());
    }

    protected abstract String getUrlPath();

    protected abstract Object parseResponse(Object document) throws BaseApiException;

    void onDocumentParsed(Document document, String action, String extraAction) {
    }

    String getContentType() {
        return "application/xml";
    }

    boolean isOffline() {
        return false;
    }

    boolean shouldForceLoginOnFailure() {
        return false;
    }

    String getExtraTag() {
        return null;
    }

    boolean isBinaryResponse() {
        return false;
    }

    Integer getPriority() {
        return Integer.MAX_VALUE;
    }

    void decorateRequest(Request.Builder requestBuilder) {
    }

    Context getContext() {
        return context;
    }

    void dispatch(Intent intent) {
        sendLocalBroadcast(intent);
    }

    public void notifyEnd() {
        Intent intent = new Intent(getEndAction());
        HarvestLog.logi("notifyEnd intent=" + intent.toString());
        sendLocalBroadcast(intent);
    }

    public void notifyStart() {
        Intent intent = new Intent(getStartAction());
        HarvestLog.logi("notifyStart intent=" + intent.toString());
        sendLocalBroadcast(intent);
    }

    public String getEndAction() {
        // For example, a DayEntrySync instance yields "api.request.DayEntrySync-end".
        return this.getClass().getName() + "-end";
    }

    public String getStartAction() {
        return this.getClass().getName() + "-start";
    }

    protected void sendLocalBroadcast(Intent intent) {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }

    /**
     * Offline tasks fail at once with ParseFailureException. Otherwise the current token is
     * invalidated and fetch is retried: the first call (attempts 1) retries, and the second
     * (attempts 2) logs, may force login, and returns null.
     */
    private Object handleSecurityException(SecurityException e) throws BaseApiException {
        if(isOffline()) {
            throw new ParseFailureException(e);
        }

        accountManager.invalidateAuthToken("com.fenvirio", syncSession.getAccessToken());

        if (attempts < 2) { // Retry Once
            return fetch();
        }

        HarvestLog.loge(e);

        if (shouldForceLoginOnFailure()) {
            broadcastForceLogin();
        }

        return null;
    }

    private void broadcastForceLogin() {
        Intent intent = new Intent("FORCE_TO_LOGIN");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }

    private void broadcastSignInRequired(long targetId) {
        android.accounts.Account account = AccountSession.getFirstAccount(context);

        Intent intent = new Intent("GOOGLE_SIGN_IN_REQUIRED");
        intent.putExtra("TARGET_ACCOUNT_ID", targetId);

        if (account != null) {
            intent.putExtra("EMAIL_ADDRESS", account.name);
        }

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }

    public Object fetch() throws BaseApiException {
        this.attempts++;

        try {
            if(isOffline()) {
                return syncSession.fetch();
            }

            final android.accounts.Account[] accounts = accountManager.getAccountsByType("com.fenvirio");

            if (accounts.length == 0) {
                broadcastForceLogin();
            } else {
                // Only the first account of the type is used, even when several exist.
                String token = AccountSession.getAuthToken(context, accountManager, accounts[0]);

                if (token != null) {
                    syncSession.setAccessToken(token);
                    return syncSession.fetch();
                }

                // A null token, like having no account, broadcasts a force login and falls through
                // to return null.
                broadcastForceLogin();
            }
        } catch (SecurityException e) {
            return handleSecurityException(e);
        } catch (RateLimitException e) {
            // The broadcast carries the account id from the exception, and fetch then returns
            // null.
            broadcastSignInRequired(e.getAccountId());
        } catch (BaseApiException e) {
            HarvestLog.loge(e);
            // BaseApiException is logged and rethrown; any other exception is only logged and
            // yields null.
            throw e;
        } catch (Exception e) {
            HarvestLog.loge(e);
        }

        return null;
    }
}
