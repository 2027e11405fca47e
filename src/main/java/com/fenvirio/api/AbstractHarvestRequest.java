/*
 * A subclass supplies isGet, actionString and doYourThing, and may override getBody or buildEntity
 * for a POST and the three sync-error hooks. execute builds the request, sends it through the
 * shared client from NetworkUtils, reads the whole answer as UTF-8 text and passes status, text
 * and response to handle, which picks the result or the exception. The account fields and helper
 * are fixed at construction and are read on every call.
 */
package com.fenvirio.api;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.fenvirio.ActivityUtils;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.util.NetworkUtils;

import app.error.ApiRuntimeException;
import app.xml.parse.XmlUtils;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The older screens' transport to the v1 XML service: {scheme}://{subdomain}.{domain} (the same
 * developer-server settings as the current code) plus actionString(), Basic auth with the
 * account's e-mail and password, GET or a POST of getBody(). A 2xx answer is parsed and handed to
 * doYourThing. A 401 throws SecurityException, a 503 ServerLoadException with the Retry-After
 * seconds, a refused write SyncDeletedException (404, 410) or SyncStaleException (other 4xx) after
 * cleanUpSyncError has seen the answer, a network failure TransientException, anything else
 * ApiRuntimeException. Start and end of every request are broadcast under requestStartKey() and
 * requestEndKey().
 */
public abstract class AbstractHarvestRequest
{
    private String subdomain;
    private String email;
    private String password;
    private HarvestDatabaseHelper helper;
    private Context context;
    /**
     * When true, execute logs the status, the path and the full answer text at verbose level.
     */
    private boolean dumpText;

    /**
     * Only for its broadcast keys, as the screens listen for them.
     */
    public AbstractHarvestRequest()
    {
    }

    public AbstractHarvestRequest(Account account, HarvestDatabaseHelper helper, Context context)
    {
        this(account.getSubdomain(), account.getEmail(), account.getPassword(), helper, context);
    }

    public AbstractHarvestRequest(String subdomain, String email, String password, HarvestDatabaseHelper helper, Context context)
    {
        this.subdomain = subdomain;
        this.email = email;
        this.password = password;
        this.helper = helper;
        this.context = context;
    }

    /**
     * True sends an HttpGet without a body; false sends an HttpPost and also lets handle treat a
     * 4xx answer as a refused write.
     */
    protected abstract boolean isGet();

    protected abstract String actionString();

    /**
     * Receives the parsed 2xx answer; whatever it returns is what execute returns.
     */
    protected abstract Object doYourThing(Document document, HarvestDatabaseHelper helper);

    /**
     * A POST subclass that keeps the default buildEntity must override this so there is text to
     * send.
     */
    protected String getBody()
    {
        return null;
    }

    protected HttpEntity buildEntity()
    {
        StringEntity entity = new StringEntity(getBody(), StandardCharsets.UTF_8);
        entity.setContentType("application/xml");
        return entity;
    }

    /**
     * Sees the answer of a refused write, errorType being its HTTP status.
     */
    protected void cleanUpSyncError(Document document, HarvestDatabaseHelper helper, int errorType)
    {
    }

    /**
     * This and findBadSyncId default to null; both values are passed into the SyncException that
     * handle throws for a refused write.
     */
    protected Intent buildShowBadSyncIntent(String message)
    {
        return null;
    }

    protected Integer findBadSyncId()
    {
        return null;
    }

    public void setDumpText(boolean dumpText)
    {
        this.dumpText = dumpText;
    }

    public HarvestDatabaseHelper getHelper()
    {
        return helper;
    }

    public Context getContext()
    {
        return context;
    }

    public String requestStartKey()
    {
        // Built from the runtime class, so each subclass has its own pair of keys, for example
        // com.fenvirio.api.AttachReceiptImageRequest.START.
        return getClass().getName() + ".START";
    }

    public String requestEndKey()
    {
        return getClass().getName() + ".END";
    }

    public void notify(Intent intent)
    {
        context.sendBroadcast(intent);
    }

    /**
     * Needs the five-argument constructor, since notify broadcasts through context and url reads
     * subdomain.
     */
    public Object execute()
    {
        HttpRequestBase request;
        if (isGet())
        {
            request = new HttpGet(url());
        }
        else
        {
            HttpPost post = new HttpPost(url());
            post.setEntity(buildEntity());
            request = post;
        }
        String credentials = email + ":" + password;
        // NO_WRAP keeps the Base64 text on one line, so the header value has no line break.
        request.setHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        request.setHeader("Accept", "application/xml");
        request.setHeader("User-Agent", NetworkUtils.buildUserAgent(context));

        // The start broadcast goes out before sending; the end broadcast sits in finally, so it
        // follows success, a network failure and every exception thrown by handle alike.
        notify(new Intent(requestStartKey()));
        try
        {
            HttpResponse response = NetworkUtils.getHttpClient().execute(request);
            int status = response.getStatusLine().getStatusCode();
            // An answer without an entity is read as empty text, which parse cannot read if the
            // status is 2xx.
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (dumpText)
            {
                ActivityUtils.logv(getClass(), status + " " + actionString() + ": " + text);
            }
            return handle(status, text, response);
        }
        catch (IOException e)
        {
            // Only IOException is converted; runtime exceptions from handle and doYourThing reach
            // the caller unchanged.
            throw new TransientException(e);
        }
        finally
        {
            notify(new Intent(requestEndKey()));
        }
    }

    private String url()
    {
        return HarvestApplication.scheme + "://" + subdomain + "." + HarvestApplication.domain + actionString();
    }

    private Object handle(int status, String text, HttpResponse response)
    {
        // 401 and 503 are checked before the 2xx range and never parse the body.
        if (status == 401)
        {
            throw new SecurityException("Not signed in to " + subdomain + ": " + actionString());
        }
        if (status == 503)
        {
            String retry = response.getFirstHeader("Retry-After") == null ? null : response.getFirstHeader("Retry-After").getValue();
            // Only an all-digit value is used as seconds: "120" gives 120, while a date form or a
            // missing header gives null.
            throw new ServerLoadException(retry != null && retry.matches("\\d+") ? Integer.valueOf(retry) : null);
        }
        if (status >= 200 && status < 300)
        {
            return doYourThing(parse(text), helper);
        }
        XmlUtils.ErrorResponse error = XmlUtils.parseError(text);
        // Without a readable server message this falls back to, for example, "HTTP 422:
        // /expenses/7/receipt".
        String message = error != null && error.getMessage() != null ? error.getMessage() : "HTTP " + status + ": " + actionString();
        // Only writes become SyncExceptions; a GET with a 4xx other than 401, and any other status
        // outside 2xx apart from 401 and 503, ends in ApiRuntimeException.
        if (!isGet() && status >= 400 && status < 500)
        {
            Document document = null;
            try
            {
                document = parse(text);
            }
            catch (ApiRuntimeException e)
            {
                // an empty or non-XML answer leaves nothing to clean up
            }
            if (document != null)
            {
                // Called before the exception is built, so anything it records is already in place
                // when buildShowBadSyncIntent and findBadSyncId run.
                cleanUpSyncError(document, helper, status);
            }
            // 404 and 410 mean the record is gone; any other 4xx, such as 409 or 422, is treated
            // as stale.
            if (status == 404 || status == 410)
            {
                throw new SyncException.SyncDeletedException(message, buildShowBadSyncIntent(message), findBadSyncId());
            }
            throw new SyncException.SyncStaleException(message, buildShowBadSyncIntent(message), findBadSyncId());
        }
        throw new ApiRuntimeException(message);
    }

    private static Document parse(String xml)
    {
        try
        {
            // A new factory is made for each answer; any failure, including empty text, becomes
            // ApiRuntimeException.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        }
        catch (Exception e)
        {
            throw new ApiRuntimeException("Unreadable answer", e);
        }
    }
}
