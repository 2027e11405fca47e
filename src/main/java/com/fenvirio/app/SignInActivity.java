/*
 * Runs the sign-in screen, which signs in with either an email and password or a Google ID token
 * passed in by the caller, then sets up local state for one chosen account. onCreate reads the
 * intent extras (or the saved state), then either starts sign-in at once or waits for the user.
 * The base class reports back through onSignInSuccess or onSignInError. On success, a known
 * account id goes straight to AccountRequestTask; otherwise WhoAmITask feeds selectHarvestAccount,
 * which either runs that task or opens the account list under request code 1. The static start
 * methods build the Bundle that AccountManager.addAccount receives, using the same keys onCreate
 * reads.
 */
package com.fenvirio.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.fenvirio.R;
import com.fenvirio.auth.BaseSignInActivity;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.Preferences;
import com.fenvirio.models.v2.APIError;
import com.fenvirio.models.v2.WhoAmI;

import api.request.NetworkHelper;
import app.sync.AccountFetcher;
import app.sync.WhoAmITask;
import app.error.ApiErrorException;
import app.error.ApiRuntimeException;
import app.error.BaseApiException;
import app.error.NetworkFailureException;
import app.error.RateLimitException;
import app.sync.tasks.ExpenseCategorySyncTask;
import app.helper.AccountSession;
import app.helper.AnalyticsTracker;
import app.helper.AppPreferences;
import app.helper.WorkScheduler;
import app.helper.ViewUtils;
import app.helper.WeekDates;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class SignInActivity extends BaseSignInActivity {
	/**
	 * Child 0 is the sign-in form and child 1 is the progress view, as switched by showSignInForm
	 * and showProgress.
	 */
	private ViewFlipper contentFlipper;
	private EditText emailField;
	private EditText passwordField;
	/**
	 * Stays null unless the intent carried a nonzero ACCOUNT_ID; when set, onSignInSuccess skips
	 * the account lookup.
	 */
	private Long accountId;
	/**
	 * Holds the most recently started task, which onDestroy cancels; each launch overwrites it, so
	 * only the last one is cancelled.
	 */
	private AsyncTask accountTask;
	/**
	 * Null for a plain sign-in; SIGN_UP and WELCOME make onCreate start sign-in at once, and
	 * WELCOME also makes showError close the screen.
	 */
	private Referrer referrer;
	private boolean isGoogleSignIn;
	private String googleIdToken;

	private static final String TAG = "AccountRequestTask";

	enum Referrer {
		WELCOME, SIGN_UP;
	}

	/**
	 * Takes one account id and returns null on success, or the message to show on failure.
	 */
	private class AccountRequestTask extends AsyncTask<Long, Void, String> {
		@Override
		protected String doInBackground(Long... params) {
			try {
				// Any failure surfaces here as a SignInException whose message is already
				// user-facing, so the catch passes it on unchanged.
				signInAccount(params[0]);
				Log.v(TAG, "doInBackground returning null");
				return null;
			} catch (Exception e) {
				Log.v(TAG, "doInBackground returning " + e.getMessage());
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			Log.v(TAG, "onPostExecute result=" + errorMessage);
			if (errorMessage == null) {
				// Passes along whether the flow came from sign-up.
				Harvest.start(SignInActivity.this, referrer == Referrer.SIGN_UP);
			} else {
				showError(errorMessage);
			}
		}
	}

	private void selectHarvestAccount(WhoAmI whoAmI) {
		if (whoAmI != null) {
			List<WhoAmI.Account> harvestAccounts = whoAmI.getHarvestAccounts(true, true);
			if (harvestAccounts.size() > 0) {
				// A single account is signed in directly; with several, the user picks one in the
				// list, and onActivityResult handles the choice under request code 1.
				if (harvestAccounts.size() == 1) {
					long accountId = harvestAccounts.get(0).id;
					accountTask = new AccountRequestTask().execute(new Long[]{accountId});
				} else {
					AccountListActivity.start(this, whoAmI, null, 1);
				}
			} else {
				showError(getString(R.string.no_harvest_accounts_msg));
			}
		} else {
			showError(getString(R.string.account_list_error_msg));
		}
	}

	private void showSignInForm() {
		contentFlipper.setDisplayedChild(0);
		ViewUtils.unlockOrientation(this);
	}

	private void setUpToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		if (getSupportActionBar() != null) {
			int elevation = getResources().getDimensionPixelSize(R.dimen.action_bar_elevation);
			getSupportActionBar().setElevation(elevation);
		}

	}

	/**
	 * Both tapping the button and cancelling the dialog finish the activity, so the user never
	 * gets back to the form from here.
	 */
	private void showFatalError(String errorMsg) {
		ViewUtils.showAlertWithListeners(this, errorMsg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
	}

	private void showProgress() {
		contentFlipper.setDisplayedChild(1);
		ViewUtils.toggleOrientation(this);
	}

	private void signInWithGoogle() {
		ViewUtils.hideKeyboard(passwordField);
		showProgress();
		// No password is sent because the Google ID token takes its place.
		signInWithIdToken(getEmail(), null, googleIdToken);
	}

	private void attemptSignIn() {
		if (validateInput()) {
			ViewUtils.hideKeyboard(passwordField);
			showProgress();
			signIn(getEmail(), getPassword());
		}
	}

	private boolean validateInput() {
		// The non-short-circuit & runs both validators even when the first one fails.
		boolean validInput = ViewUtils.validateRequired(passwordField)
				& ViewUtils.validateEmail(emailField);
		if (!validInput) {
			return false;
		}

		if (!NetworkHelper.isNetworkAvailable(this)) {
			ViewUtils.showAlert(this, getString(R.string.sign_in_failure_connection));
			return false;
		}

		return true;
	}

	private static class SignInException extends Exception {
		private SignInException(String message) {
			super(message);
		}
	}

	/**
	 * The account is fetched before anything is cleared, so a fetch failure leaves the stored data
	 * and preferences untouched.
	 */
	private static Account createAccountLocally(Long accountId, final Context context,
	                                            boolean isGoogleSignIn) throws SQLException, BaseApiException {
		final Account account = new AccountFetcher(context, accountId).fetchAccount();
		final HarvestDatabaseHelper databaseHelper = HarvestApplication.getDatabaseHelper();

		Preferences.clearPreferences(context);

		// Clearing the tables, storing the new account and marking it active run in a single
		// database transaction.
		databaseHelper.createTransactionManager().callInTransaction(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				databaseHelper.clearAllTables();
				databaseHelper.getAccountDao().create(account);
				AppPreferences.setActiveUserId(account.getId(), context);
				HarvestApplication.setCurrentAccount(account);
				return null;
			}
		});

		// These follow-up steps run only after the transaction returns without throwing.
		RequestQueueHolder.getRequestQueue().addJobInBackground(new ExpenseCategorySyncTask());
		WeekDates.initRange();
		AppPreferences.setSelectedFragmentIndex(context, 0);
		WorkScheduler.syncPush(context, account);
		String eventName = (isGoogleSignIn ? "signed_via_google_apps" : "signed_via_email");
		AnalyticsTracker.trackEvent(context, eventName, "application_action");

		return account;
	}

	/**
	 * Returns the created account or throws SignInException with a message chosen by exception
	 * type; specific types are caught before the final Exception catch.
	 */
	private Account signInAccount(long selectedAccountId) throws SignInException {
		String errorMessage = null;
		try {
			return createAccountLocally(selectedAccountId, this, isGoogleSignIn);
		} catch (SecurityException e) {
			HarvestLog.loge(e);
			errorMessage = "User login failed. Please try again.";
		} catch (ApiRuntimeException e) {
			HarvestLog.loge(e);
			errorMessage = "User login failed. Please try again.";
		} catch (RateLimitException e) {
			// This does not just report an error: it asks AccountSession to start Google sign-in
			// for the account that needs it.
			AccountSession.startGoogleSignIn(this, e.getAccountId(), getEmail());
			errorMessage = "Google sign in is required.";
		} catch (NetworkFailureException e) {
			HarvestLog.loge(e);
			errorMessage = "Unable to connect to Tallyworks. Please check your connection settings and try again.";
		} catch (ApiErrorException e) {
			APIError er = e.getApiError();
			// The server's own message is shown only when the error metadata asks for it to be
			// displayed.
			if (er != null && er.meta != null && er.meta.displayError) {
				errorMessage = er.message;
			} else {
				errorMessage = "There appears to be a network error.  Please try again later.";
			}
			HarvestLog.loge(e);
		} catch (Exception e) {
			HarvestLog.loge(e);
			// Only exceptions that match none of the earlier catches are reported to Bugsnag.
			Bugsnag.notify(e, Severity.ERROR);
			errorMessage = "Unknown error. Please contact support.";
		}
		throw new SignInException(errorMessage);
	}

	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			if (actionId == EditorInfo.IME_ACTION_GO) {
				attemptSignIn();
			}
			// Returning true consumes every editor action, but only the Go action starts sign-in.
			return true;
		}
	};

	private static void addAccountToManager(Activity activity, Bundle options) {
		AccountSession.ensureSignedIn(activity);
		// The options Bundle is passed through addAccount together with the fixed account type and
		// auth token type.
		AccountManager.get(activity.getApplicationContext()).addAccount("com.fenvirio",
				"Full access", null, options, activity, null, null);

	}

	public static void startSignUp(Activity activity, Long accountId, String email, String password) {
		Bundle options = new Bundle();
		// Supplying ACCOUNT_ID makes onSignInSuccess sign into this account without the account
		// lookup.
		options.putLong("ACCOUNT_ID", accountId);
		options.putString("EMAIL", email);
		options.putString("PASSWORD", password);
		options.putString("REFERRER", Referrer.SIGN_UP.name());
		addAccountToManager(activity, options);
	}

	public static void startWelcome(Activity activity, String email, String password) {
		Bundle options = new Bundle();
		options.putString("EMAIL", email);
		options.putString("PASSWORD", password);
		options.putString("REFERRER", Referrer.WELCOME.name());
		addAccountToManager(activity, options);
	}

	/**
	 * Leaves out PASSWORD, so onCreate takes the Google-token branch, and sets REFERRER only for
	 * sign-up, which leaves referrer null otherwise.
	 */
	public static void startGoogleSignIn(Activity activity, String email, String idToken, Long accountId, boolean isSignUp) {
		Bundle options = new Bundle();
		if (accountId != null) {
			options.putLong("ACCOUNT_ID", accountId);
		}
		if (isSignUp) {
			options.putString("REFERRER", Referrer.SIGN_UP.name());
		}
		options.putString("EMAIL", email);
		options.putString("GOOGLE_ID_TOKEN", idToken);
		addAccountToManager(activity, options);
	}

	private String getEmail() {
		return getTrimmedText(emailField);
	}

	private Referrer getReferrerExtra() {
		String referrer = getIntent().getStringExtra("REFERRER");
		// Enum.valueOf throws IllegalArgumentException for a name that is not a Referrer constant.
		return referrer != null ? Referrer.valueOf(referrer) : null;
	}

	private String getPassword() {
		return getTrimmedText(passwordField);
	}

	private String getTrimmedText(EditText editText) {
		return editText.getText().toString().trim();
	}

	private void showError(String errorMessage) {
		AccountSession.ensureSignedIn(this);

		// Google and welcome flows close the screen after the dialog; otherwise the alert shows
		// and the form returns for another try.
		if (isGoogleSignIn || referrer == Referrer.WELCOME) {
			showFatalError(errorMessage);
		} else {
			ViewUtils.showAlert(this, errorMessage);
			showSignInForm();
		}
	}

	@Override
	protected void onSignInError(String serverError) {
		super.onSignInError(serverError);
		// In the Google flow the server text is replaced by a fixed message saying the Google
		// account is not linked.
		if (isGoogleSignIn) {
			showError(getString(R.string.google_account_not_associated_error));
		} else {
			showError(serverError);
		}
	}

	@Override
	protected void onSignInSuccess(Intent intent) {
		super.onSignInSuccess(intent);
		if (accountId != null) {
			accountTask = new AccountRequestTask().execute(new Long[]{accountId});
		} else {
			// A null WhoAmI result reaches selectHarvestAccount, which shows the account-list
			// error.
			accountTask = new WhoAmITask(this) {
				@Override
				protected void onPostExecute(WhoAmI whoAmI) {
					selectHarvestAccount(whoAmI);
				}
			}.execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is used when the account list is shown
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra gives 0, which is passed on as the account id.
				long accountId = data.getLongExtra("ACCOUNT_ID", 0);
				accountTask = new AccountRequestTask().execute(new Long[]{accountId});
			} else {
				AccountSession.ensureSignedIn(this);

				// A cancelled Google flow has no form to return to, so the activity finishes.
				if (isGoogleSignIn) {
					finish();
				} else {
					showSignInForm();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);

		setUpToolbar();
		setTitle(R.string.sign_in);

		contentFlipper = (ViewFlipper) findViewById(R.id.content_flipper);
		emailField = (EditText) findViewById(R.id.email);
		passwordField = (EditText) findViewById(R.id.password);
		Button signInButton = (Button) findViewById(R.id.signInSubmit);

		isGoogleSignIn = false;
		String email = null;
		String password = null;

		// Intent extras are read only on first creation. PASSWORD is checked first, so the Google
		// branch runs only when that extra is absent.
		if (savedInstanceState == null && getIntent().getStringExtra("PASSWORD") != null) {
			email = getIntent().getStringExtra("EMAIL");
			password = getIntent().getStringExtra("PASSWORD");
			long id = getIntent().getLongExtra("ACCOUNT_ID", 0);
			// An id of 0 counts as absent, so accountId stays null.
			if (id != 0) {
				this.accountId = id;
			}
			this.referrer = getReferrerExtra();
		} else if (savedInstanceState == null && getIntent().getStringExtra("GOOGLE_ID_TOKEN") != null) {
			googleIdToken = getIntent().getStringExtra("GOOGLE_ID_TOKEN");
			email = getIntent().getStringExtra("EMAIL");
			isGoogleSignIn = true;
			long id = getIntent().getLongExtra("ACCOUNT_ID", 0);
			if (id != 0) {
				this.accountId = id;
			}
			this.referrer = getReferrerExtra();
		}

		// On recreation only the two field values come back. accountId, referrer and the Google
		// flag keep their defaults, so the code below takes the plain branch.
		if (savedInstanceState != null) {
			email = savedInstanceState.getString("EMAIL");
			password = savedInstanceState.getString("PASSWORD");
		}

		emailField.setText(email);
		passwordField.setText(password);

		passwordField.setOnEditorActionListener(editorActionListener);

		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptSignIn();
			}
		});

		// Google sign-in starts without validation; sign-up and welcome go through attemptSignIn,
		// which checks the fields and the network first.
		if (isGoogleSignIn) {
			signInWithGoogle();
		} else if (referrer == Referrer.SIGN_UP || referrer == Referrer.WELCOME) {
			attemptSignIn();
		} else {
			Handler h = new Handler();
			// Waits 300 ms before focusing the email field and opening the keyboard.
			h.postDelayed(new Runnable() {
				public void run() {
					emailField.requestFocus();
					ViewUtils.showKeyboard(emailField);
				}
			}, 300);
		}
	}

	@Override
	protected void onDestroy() {
		if (accountTask != null) {
			// Cancelling with interruption means AsyncTask calls onCancelled instead of
			// onPostExecute, so no result reaches a destroyed activity.
			accountTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		AnalyticsTracker.trackActivityScreen("Sign In (Email)", this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the trimmed field values, which onCreate puts back into the fields after
		// recreation.
		outState.putString("EMAIL", getEmail());
		outState.putString("PASSWORD", getPassword());
	}
}
