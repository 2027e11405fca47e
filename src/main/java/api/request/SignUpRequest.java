package api.request;

import android.content.Context;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.SignUpData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Creates a company and its first user: POST /account/signup with the JSON of SignUpData, sent
 * before anyone is signed in. The answer's subdomain and account id are put back into the data.
 */
public class SignUpRequest extends SyncTask {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final SignUpData signUpData;

    public SignUpRequest(Context context, SignUpData signUpData) {
        super(HarvestApplication.domain, context);
        this.signUpData = signUpData;
    }

    @Override
    protected String getUrlPath() {
        return "/account/signup";
    }

    @Override
    String getContentType() {
        return "application/json";
    }

    /**
     * No account and no token exist yet, so the request goes out without them.
     */
    @Override
    boolean isOffline() {
        return true;
    }

    @Override
    void decorateRequest(Request.Builder builder) {
        super.decorateRequest(builder);
        builder.post(RequestBody.create(JSON, signUpData.toJSONRequestBody().toString()));
    }

    @Override
    protected Object parseResponse(Object json) {
        signUpData.updateFromResponse((JSONObject) json);
        return signUpData;
    }
}
