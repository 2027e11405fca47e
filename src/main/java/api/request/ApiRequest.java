/*
 * Turns one SyncTask into an HTTP call and its answer into a value or an exception. The owner
 * supplies the path, the content type, any body or extra headers through decorateRequest, and the
 * parsing. fetch runs buildRequest, then notifyStart, executes synchronously on NetworkHelper's
 * shared client, and passes the response to handleResponse. notifyEnd runs in a finally, so it
 * follows every call that passed notifyStart. The access token is the only mutable state and must
 * be set before fetch to be sent.
 */
package api.request;

import com.fenvirio.app.HarvestApplication;

import app.error.BaseApiException;
import app.error.ErrorCodeException;
import app.error.NetworkFailureException;
import app.error.ParseFailureException;
import app.error.RateLimitException;
import app.error.ServerException;
import app.xml.parse.XmlUtils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The transport of a SyncTask: {scheme}://api.{domain} plus the owner's path, with the bearer
 * token, the account id, the user agent and the owner's content type; GET unless the owner sets a
 * body in decorateRequest. The owner parses an InputStream (binary), a JSONObject (JSON), a String
 * (HTML) or a DOM Document (XML). A 401 throws SecurityException, a 503 ErrorCodeException with
 * the Retry-After seconds, any other failure a ServerException carrying the XML error's kind.
 */
public class ApiRequest {
    /**
     * When null, the Harvest-Account-ID header is left out, and a RateLimitException carries 0.
     */
    private final Long accountId;
    /**
     * When null, the application-wide domain is used, so the host is always "api." plus a domain.
     */
    private final String domain;
    private final SyncTask owner;
    /**
     * Read only when the request is built; null sends no Authorization header.
     */
    private String accessToken;

    public ApiRequest(Long accountId, String domain, SyncTask owner) {
        this.accountId = accountId;
        this.domain = domain;
        this.owner = owner;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    private Request buildRequest() {
        String host = "api." + (domain != null ? domain : HarvestApplication.domain);
        Request.Builder builder = new Request.Builder();
        builder.url(HarvestApplication.scheme + "://" + host + owner.getUrlPath());
        builder.header("Accept", owner.getContentType());
        builder.header("Content-Type", owner.getContentType());
        // Both headers carry the owner's content type, so a JSON owner gets application/json for
        // Accept and Content-Type alike.
        if (NetworkHelper.getUserAgent() != null) {
            builder.header("User-Agent", NetworkHelper.getUserAgent());
        }
        if (accessToken != null) {
            builder.header("Authorization", "Bearer " + accessToken);
        }
        if (accountId != null) {
            builder.header("Harvest-Account-ID", String.valueOf(accountId));
        }
        // Runs after every default header, so the owner can replace one or add a body; with no
        // body, OkHttp sends a GET.
        owner.decorateRequest(builder);
        return builder.build();
    }

    public Object fetch() throws BaseApiException {
        Request request = buildRequest();
        owner.notifyStart();
        // The response is closed when handleResponse returns, so a binary owner must finish
        // reading its stream inside parseResponse.
        try (Response response = NetworkHelper.getClient().newCall(request).execute()) {
            return handleResponse(response);
        } catch (IOException e) {
            // Only IOException is wrapped; BaseApiException and SecurityException from
            // handleResponse pass through unchanged.
            throw new NetworkFailureException(e);
        } finally {
            owner.notifyEnd();
        }
    }

    private Object handleResponse(Response response) throws IOException, BaseApiException {
        int code = response.code();
        if (code == 401) {
            // A 401 with this header becomes a RateLimitException instead of a SecurityException.
            if (response.header("Google-Sign-In-Required") != null) {
                throw new RateLimitException(accountId != null ? accountId : 0);
            }
            throw new SecurityException("Unauthorized: " + owner.getUrlPath());
        }
        if (code == 503) {
            String retryAfter = response.header("Retry-After");
            // Only all-digit values are kept: "120" gives 120, while an HTTP date gives null.
            throw new ErrorCodeException(retryAfter != null && retryAfter.matches("\\d+") ? Integer.valueOf(retryAfter) : null);
        }
        if (!response.isSuccessful()) {
            // Every other non-2xx code lands here. The body is read as an XML error; without a
            // message, code 404 gives "HTTP 404". A code of 500 or above gives ServerError, any
            // lower code ClientError.
            String body = response.body().string();
            XmlUtils.ErrorResponse error = XmlUtils.parseError(body);
            String message = error != null && error.getMessage() != null ? error.getMessage() : "HTTP " + code;
            String kind = error != null ? error.getKind() : null;
            if (code >= 500) {
                throw new ServerException.ServerError(message, code, kind);
            }
            throw new ServerException.ClientError(message, code, kind);
        }

        // Checked before the body is read as a string, because the body can be consumed only once.
        if (owner.isBinaryResponse()) {
            return owner.parseResponse(response.body().byteStream());
        }

        String body = response.body().string();
        // A missing header becomes "null", which matches neither branch, so the body is parsed as
        // XML.
        String type = String.valueOf(response.header("Content-Type"));
        if (type.contains("html")) {
            return owner.parseResponse(body);
        }
        if (type.contains("json")) {
            return owner.parseResponse(parseJson(body));
        }
        // The owner's hook sees the document, with its end action and extra tag, before
        // parseResponse does.
        Document document = parseXml(body);
        owner.onDocumentParsed(document, owner.getEndAction(), owner.getExtraTag());
        return owner.parseResponse(document);
    }

    private static JSONObject parseJson(String json) throws ParseFailureException {
        try {
            // A body that is not a JSON object, such as an array, fails here as a
            // ParseFailureException.
            return new JSONObject(json);
        } catch (Exception e) {
            throw new ParseFailureException(e);
        }
    }

    private static Document parseXml(String xml) throws ParseFailureException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations so no external entities get resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new ParseFailureException(e);
        }
    }
}
