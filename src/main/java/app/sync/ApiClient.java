/*
 * Central factory and executor for the JSON API. getInstance returns one lazily created ApiClient,
 * whose createApi and createWhoAmIApi build Retrofit services on top of the shared network client
 * plus an AuthInterceptor. The services return Call objects that callers run through the static
 * execute, which turns failures into ApiErrorException. Services and parseError share one lazily
 * built Gson that maps snake_case JSON keys to camelCase fields, so request bodies, responses and
 * error bodies all follow the same naming.
 */
package app.sync;

import android.content.Context;

import com.fenvirio.app.BusHolder;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.ExpenseCategory;
import com.fenvirio.models.v2.APIError;
import com.fenvirio.models.v2.Company;
import com.fenvirio.models.v2.Contact;
import com.fenvirio.models.v2.DailyResponse;
import com.fenvirio.models.v2.DeviceToken;
import com.fenvirio.models.v2.Favorite;
import com.fenvirio.models.v2.Invoice;
import com.fenvirio.models.v2.InvoiceAction;
import com.fenvirio.models.v2.InvoiceMessage;
import com.fenvirio.models.v2.InvoicePayment;
import com.fenvirio.models.v2.InvoicesPage;
import com.fenvirio.models.v2.InvoicesStub;
import com.fenvirio.models.v2.PushSettings;
import com.fenvirio.models.v2.TasksResponse;
import com.fenvirio.models.v2.User;
import com.fenvirio.models.v2.WeeklyResponse;
import com.fenvirio.models.v2.WhoAmI;

import com.fenvirio.auth.OAuthTokenClient;

import api.request.NetworkHelper;

import app.error.ApiErrorException;
import app.error.BaseApiException;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Builds Retrofit interfaces for communicating with the JSON API
 */
public class ApiClient
{
	private static ApiClient instance;
	private static Gson gson;

	private ApiClient() {}

	/**
	 * Blocks the calling thread until the response arrives, so on Android it has to run off the
	 * main thread. A successful status returns the deserialized body, which is null for
	 * Call<Void>. Any other status is parsed into an APIError, optionally posted on the event bus,
	 * and thrown.
	 */
	public static <T> T execute(Call<T> call) throws BaseApiException
	{
		try
		{
			Response<T> response = call.execute();
			if (response.isSuccessful())
			{
				return response.body();
			}
			else
			{
				APIError error = parseError(response);

				// don't display errors that are supposed to be handled internally
				if (error.meta != null && error.meta.displayError)
				{
					// The meta null check covers error bodies without a meta object. Only errors
					// flagged displayError reach bus subscribers, but the exception is thrown in
					// every case.
					BusHolder.bus().post(error);
				}

				throw new ApiErrorException("Response code: " + response.code(), error);
			}
		}
		catch (IOException e)
		{
			throw new ApiErrorException(e);
		}
	}

	/**
	 * Built on first use and reused afterwards. LOWER_CASE_WITH_UNDERSCORES maps a field such as
	 * clientCurrencySymbol to the key client_currency_symbol in both directions, and the
	 * registered adapter reads and writes Date fields.
	 */
	public static Gson getGson()
	{
		if (gson == null)
		{
			GsonBuilder builder = new GsonBuilder();
			builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
			builder.registerTypeAdapter(Date.class, new com.google.gson.internal.bind.DateTypeAdapter());
			gson = builder.create();
		}

		return gson;
	}

	/**
	 * Lazily creates the single instance. The object has no fields of its own; its methods only
	 * build new clients and services.
	 */
	public static ApiClient getInstance()
	{
		if (instance == null)
		{
			instance = new ApiClient();
		}

		return instance;
	}

	/**
	 * Builds an HTTP client that adds the default and authorization headers
	 */
	private OkHttpClient createAuthClient(Context context, Long accountId)
	{
		// newBuilder derives this client from the shared one, so OkHttp keeps sharing the
		// connection pool and dispatcher while only this copy gets the interceptor. A null
		// accountId leaves out the account header.
		OkHttpClient.Builder builder = NetworkHelper.getClient().newBuilder();
		builder.addInterceptor(new AuthInterceptor(context, accountId));

		return builder.build();
	}

	/**
	 * Attempt to parse an error response as an APIError object
	 */
	public static APIError parseError(Response<?> response)
	{
		// Retrofit refuses to build without a base URL, so one is set even though the converter
		// never sends a request. The converter reads error JSON with the same Gson naming rules
		// the services use.
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl(HarvestApplication.scheme + "://" + "api." + HarvestApplication.domain);
		builder.addConverterFactory(GsonConverterFactory.create(getGson()));
		Converter converter = builder.build().responseBodyConverter(APIError.class, new Annotation[0]);

		try
		{
			// A read or parse failure yields an empty APIError instead of an exception, so execute
			// still has an object to attach to what it throws.
			return (APIError) converter.convert(response.errorBody());
		}
		catch (IOException e)
		{
			// empty error object
			return new APIError();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// RETROFIT INTERFACES
	///////////////////////////////////////////////////////////////////////////

	public RestApi createApi(Context context, Long accountId)
	{
		// Each call builds a new client and service bound to one account. The base URL is the api
		// subdomain of the app's domain, prefixed with its scheme.
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.client(createAuthClient(context, accountId));
		builder.baseUrl(HarvestApplication.scheme + "://" + "api." + HarvestApplication.domain);
		builder.addConverterFactory(GsonConverterFactory.create(getGson()));
		return builder.build().create(RestApi.class);
	}

	public WhoAmIApi createWhoAmIApi(Context context)
	{
		// The who-am-I service is served from the auth host instead of the api subdomain. It is
		// built with a null account id, so its requests carry no account header.
		String apiHost = OAuthTokenClient.getAuthHost(HarvestApplication.domain);

		Retrofit.Builder builder = new Retrofit.Builder();
		builder.client(createAuthClient(context, null));
		builder.baseUrl(HarvestApplication.scheme + "://" + apiHost);
		builder.addConverterFactory(GsonConverterFactory.create(getGson()));

		return builder.build().create(WhoAmIApi.class);
	}

	public interface RestApi
	{
		@GET("/api/v2/users/me")
		Call<User> currentUser();

		@GET("/api/v2/company")
		Call<Company> getCompany();

		@GET("/api/v2/expense_categories")
		Call<ExpenseCategory.ResponseList> getExpenseCategories(@Query("page") int page);

		@GET("/api/v2/contacts")
		Call<Contact.ResponseList> getContacts(@Query("client_id") long clientId);

		@GET("/api/v2/favorites")
		Call<Favorite.ResponseList> getFavorites();

		@POST("/api/v2/favorites")
		Call<Favorite> createFavorite(@Body Favorite.Request favorite);

		@PUT("/api/v2/favorites/{id}")
		Call<Favorite> updateFavorite(@Path("id") long id,
		                              @Body Favorite.Request body);

		@DELETE("/api/v2/favorites/{id}")
		Call<Void> deleteFavorite(@Path("id") long id);

		/**
		 * Fetch invoice info
		 */
		@GET("/api/v2/invoices/{id}")
		Call<Invoice> getInvoice(@Path("id") long id);

		@GET("/api/v2/invoices/open")
		Call<InvoicesPage> getOpenInvoices(@Query("page") int page,
		                                   @Query("per_page") int perPage);

		@GET("/api/v2/invoices/closed")
		Call<InvoicesPage> getClosedInvoices(@Query("page") int page,
		                                     @Query("per_page") int perPage);

		@GET("/api/v2/invoices/outstanding")
		Call<InvoicesStub> getOutstandingInvoices();

		/**
		 * The map's entries are added as extra query parameters.
		 */
		@GET("/api/v2/invoices/{id}/messages/new")
		Call<InvoiceMessage> getNewMessages(@Path("id") long id,
		                                    @QueryMap Map<String, String> options);

		/**
		 * Shares its endpoint with postInvoiceMessage; the two differ only in the type of body
		 * sent.
		 */
		@POST("/api/v2/invoices/{id}/messages")
		Call<Void> postInvoiceAction(@Path("id") long id,
		                             @Body InvoiceAction action);

		@POST("/api/v2/invoices/{id}/messages")
		Call<Void> postInvoiceMessage(@Path("id") long invoiceId,
		                              @Body InvoiceMessage.Post messagePost);

		@POST("/api/v2/invoices/{id}/payments")
		Call<Void> createPayment(@Path("id") long invoiceId,
		                         @Body InvoicePayment payment);

		@DELETE("api/v2/invoices/{id}/payments/{paymentId}")
		Call<Void> deletePayment(@Path("id") long invoiceId,
		                         @Path("paymentId") long paymentId);

		/**
		 * Unlike the v2 endpoints, this one sits at the host root. DailySync calls it for default
		 * tasks when no projects come back.
		 */
		@GET("/tasks")
		Call<List<TasksResponse>> getTasks();

		@PUT("/api/v2/push_settings/{action}")
		Call<Void> setPushSettings(@Path("action") String action,
		                           @Body PushSettings pushSettings);

		@POST("/api/v2/devices")
		Call<Void> registerDevice(@Body DeviceToken token);

		/**
		 * The access token is given, as the call may go out after the sign-in it belongs to is gone.
		 */
		@DELETE("/api/v2/devices/{token}")
		Call<Void> deleteDevice(@Path("token") String pushToken,
		                        @Header("Authorization") String authorization);

		/**
		 * The path carries the day number within the year and the year, as DailySync reads them
		 * from Calendar.
		 */
		@GET("/daily/{day}/{year}")
		Call<DailyResponse> getDailySummary(@Path("day") int dayOfYear,
		                                    @Path("year") int year);

		/**
		 * Dates go out as integers, which WeeklySync produces with DateFormats.isoDateToInt.
		 */
		@GET("/api/v2/day_entries/weekly_summary.json")
		Call<WeeklyResponse> getWeeklySummary(@Query("start_date") int startDate,
		                                      @Query("end_date") int endDate);
	}

	/**
	 * Interface for the legacy v1 API
	 */
	public interface WhoAmIApi
	{
		@GET("/api/v1/whoami")
		Call<WhoAmI> getWhoAmI();
	}
}
