/*
 * Fetches the company and the current user for one account through the authenticated REST API and
 * combines them into a new Account model. fetchAccount builds the API from the stored context and
 * account id, then buildAccount runs the two blocking calls in order through execute.
 * sendAccountUpdated is a separate static helper that sends a local ACTION_ACCOUNT_UPDATED
 * broadcast.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvirio.models.Account;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.v2.APIError;
import com.fenvirio.models.v2.Company;
import com.fenvirio.models.v2.User;

import app.error.ApiErrorException;
import app.error.BaseApiException;
import app.error.RateLimitException;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class AccountFetcher
{
	private Long accountId;
	private Context context;

	public AccountFetcher(Context context, Long accountId)
	{
		this.context = context;
		this.accountId = accountId;
	}

	/**
	 * Runs the call synchronously on the calling thread. A failed status becomes a
	 * BaseApiException subtype and a network IOException is wrapped in ApiErrorException, so
	 * callers handle one checked exception type.
	 */
	private <T> T execute(Call<T> call) throws BaseApiException
	{
		try
		{
			Response<T> resp = call.execute();
			if (resp.isSuccessful())
			{
				return resp.body();
			}
			else
			{
				// A 401 that carries the Google-Sign-In-Required header is raised as
				// RateLimitException with the account id, not as a parsed ApiErrorException, so
				// callers can tell the two apart.
				if (resp.code() == 401 && resp.headers().names().contains("Google-Sign-In-Required"))
				{
					HarvestLog.logw("Google sign in is required for account " + accountId);
					throw new RateLimitException(accountId);
				}

				APIError error = ApiClient.parseError(resp);
				throw new ApiErrorException("Response code: " + resp.code(), error);
			}
		}
		catch (IOException e)
		{
			throw new ApiErrorException(e);
		}
	}

	private Account buildAccount(ApiClient.RestApi api) throws BaseApiException
	{
		// If either request fails, the exception propagates before any Account is created.
		Company company = execute(api.getCompany());
		User user = execute(api.currentUser());
		Account account = new Account();
		account.syncWithApi(accountId, company, user);

		return account;
	}

	public static void sendAccountUpdated(Context context)
	{
		Intent broadcast = new Intent("ACTION_ACCOUNT_UPDATED");
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	public Account fetchAccount() throws BaseApiException
	{
		ApiClient.RestApi api = ApiClient.getInstance().createApi(context, accountId);
		return buildAccount(api);
	}
}
