/*
 * Runs the who-am-I request on a background thread and returns the result. It returns null when no
 * network is available, or when the API call fails, in which case the stack trace is printed; the
 * service itself is built in the constructor on the caller's thread.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.fenvirio.models.v2.WhoAmI;

import api.request.NetworkHelper;

import app.error.BaseApiException;

public class WhoAmITask extends AsyncTask<Void, Void, WhoAmI>
{
	private final Context context;
	private final ApiClient.WhoAmIApi api;

	public WhoAmITask(Context context)
	{
		this.context = context;
		api = ApiClient.getInstance().createWhoAmIApi(context);
	}

	@Override
	protected WhoAmI doInBackground(Void... voids)
	{
		try
		{
			// no network means no fetch
			if (NetworkHelper.isNetworkAvailableFor(context, false))
			{
				return ApiClient.execute(api.getWhoAmI());
			}
		}
		catch (BaseApiException e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
