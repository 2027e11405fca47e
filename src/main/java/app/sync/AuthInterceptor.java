/*
 * OkHttp interceptor that stamps each API request with JSON headers, the user agent, the optional
 * account id and a bearer token read from the Android AccountManager. intercept fetches a token
 * and sends the request. On a 401 it invalidates that token, fetches another while holding a lock
 * on the shared client, and sends the request a second and final time.
 */
package app.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.fenvirio.models.HarvestLog;

import api.request.NetworkHelper;

import app.helper.AccountSession;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor
{
	private AccountManager accountManager;
	private Long accountId;
	private Context context;

	public AuthInterceptor(Context context, Long accountId)
	{
		// The application context is kept so that the interceptor, which lives as long as its
		// client, does not hold on to a shorter-lived context.
		this.accountManager = AccountManager.get(context.getApplicationContext());
		this.accountId = accountId;
		this.context = context.getApplicationContext();
	}

	private void addAuthHeader(Request.Builder builder, String token)
	{
		// With no token the request goes out without an Authorization header instead of failing
		// here.
		if (token != null)
		{
			builder.header("Authorization", String.format("Bearer %s", token));
		}
	}

	private void addDefaultHeaders(Request.Builder builder)
	{
		builder.header("Content-Type", "application/json");
		builder.header("Accept", "application/json");
		builder.header("User-Agent", NetworkHelper.getUserAgent());
		if (accountId != null)
		{
			builder.header("Harvest-Account-ID", String.valueOf(accountId));
		}
	}

	private String fetchAuthToken()
	{
		// Only the first account of this type is used. Each failure is logged and ends in a null
		// token.
		Account[] accounts = accountManager.getAccountsByType("com.fenvirio");
		if (accounts.length > 0)
		{
			try
			{
				return AccountSession.getAuthToken(context, accountManager, accounts[0]);
			}
			catch (OperationCanceledException e)
			{
				HarvestLog.loge(e);
			}
			catch (AuthenticatorException e)
			{
				HarvestLog.loge(e);
			}
			catch (IOException e)
			{
				HarvestLog.loge(e);
			}
		}
		else
		{
			HarvestLog.loge("No Tally accounts on device");
		}

		return null;
	}

	private void invalidateToken(String token)
	{
		// Removes the token from AccountManager's cache so that the next fetch has to obtain a new
		// one.
		accountManager.invalidateAuthToken("com.fenvirio", token);
	}

	/**
	 * Adds the default and authorization headers to API requests and retries
	 * once with a fresh token when the request is rejected with a 401.
	 */
	@Override
	public Response intercept(Interceptor.Chain chain) throws IOException
	{
		Request request = chain.request();
		String token = fetchAuthToken();

		Request.Builder builder = request.newBuilder();
		addDefaultHeaders(builder);
		addAuthHeader(builder, token);

		// if 401, refresh auth token and retry request
		Response response = chain.proceed(builder.build());
		if (response.code() == 401)
		{
			// if token rejected with 401, assume it's expired. synchronize on
			// the shared client so that the token isn't refreshed
			// concurrently by all waiting requests
			synchronized (NetworkHelper.getClient())
			{
				invalidateToken(token);
				String freshToken = fetchAuthToken();
				addAuthHeader(builder, freshToken);
				Request freshRequest = builder.build();
				// The rejected response is closed before the second proceed so its body and
				// connection are released. Whatever the retry returns, even another 401, goes back
				// to the caller.
				response.close();
				return chain.proceed(freshRequest);
			}
		}

		return response;
	}
}
