/*
 * attemptSignUp validates the form, hides the keyboard, flips to the progress child and starts
 * SignUpTask, keeping it in signUpTask so onDestroy can cancel it. The task's request is judged by
 * the account id it leaves on the SignUpData; onPostExecute either passes id, e-mail and password
 * to SignInActivity.startSignUp or flips back to the form and shows the message.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.fenvirio.R;
import com.fenvirio.models.SignUpData;

import api.request.NetworkHelper;
import api.request.SignUpRequest;
import app.error.BaseApiException;
import app.error.NetworkFailureException;
import app.error.ServerException;
import app.helper.AnalyticsTracker;
import app.helper.ViewUtils;

/**
 * Collects what SignUpData sends, creates the company on the server, and then signs in to it with
 * the new account id.
 */
public class SignUpActivity extends ToolbarActivity {
	/**
	 * The length passed to validateMinLength for the password field.
	 */
	private static final int MIN_PASSWORD_LENGTH = 8;

	private ViewFlipper contentFlipper;
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText companyField;
	private EditText emailField;
	private EditText passwordField;
	private AsyncTask signUpTask;

	/**
	 * Returns null on success and the message to show on failure.
	 */
	private class SignUpTask extends AsyncTask<SignUpData, Void, String> {
		private SignUpData signUpData;

		@Override
		protected String doInBackground(SignUpData... params) {
			// Kept in a field so onPostExecute can read the account id and credentials once the
			// request has filled them in.
			signUpData = params[0];
			try {
				// The return value of fetch is ignored; success is decided below from signUpData.
				new SignUpRequest(SignUpActivity.this, signUpData).fetch();
			} catch (NetworkFailureException e) {
				return getString(R.string.sign_up_failure_connection);
			} catch (ServerException e) {
				return e.getMessage();
			} catch (BaseApiException e) {
				return getString(R.string.general_error_msg);
			}
			Long accountId = signUpData.getAccountId();
			// A missing or zero account id counts as failure even though no exception was thrown.
			return accountId != null && accountId != 0 ? null : getString(R.string.general_error_msg);
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			// Runs on the UI thread; null from doInBackground means success.
			if (errorMessage == null) {
				AnalyticsTracker.trackEvent(SignUpActivity.this, "signed_up", "application_action");
				SignInActivity.startSignUp(SignUpActivity.this, signUpData.getAccountId(), signUpData.getEmail(), signUpData.getPassword());
			} else {
				// Child 0 is the form; child 1, the progress view, was shown when the task
				// started.
				contentFlipper.setDisplayedChild(0);
				ViewUtils.showAlert(SignUpActivity.this, errorMessage);
			}
		}
	}

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, SignUpActivity.class));
	}

	private String getTrimmedText(EditText editText) {
		// Surrounding spaces are removed from every field, the password included, before it goes
		// into SignUpData.
		return editText.getText().toString().trim();
	}

	/**
	 * The fields are checked from the last to the first with the non-short-circuit &, so every
	 * field shows its error and the first failing one ends up with the focus.
	 */
	private boolean validateInput() {
		// Each validator marks its own field's error, and the combined result decides whether to
		// continue.
		boolean validInput = ViewUtils.validateMinLength(passwordField, MIN_PASSWORD_LENGTH)
				& ViewUtils.validateEmail(emailField)
				& ViewUtils.validateRequired(companyField)
				& ViewUtils.validateRequired(lastNameField)
				& ViewUtils.validateRequired(firstNameField);
		if (!validInput) {
			return false;
		}

		// The network is checked only after every field passes, so the offline alert never hides
		// field errors.
		if (!NetworkHelper.isNetworkAvailable(this)) {
			ViewUtils.showAlert(this, getString(R.string.sign_up_failure_connection));
			return false;
		}

		return true;
	}

	private void attemptSignUp() {
		if (validateInput()) {
			// All fields are read on the UI thread before the task starts; the task receives only
			// the finished SignUpData.
			ViewUtils.hideKeyboard(passwordField);
			contentFlipper.setDisplayedChild(1);
			SignUpData signUpData = new SignUpData(getTrimmedText(firstNameField), getTrimmedText(lastNameField),
					getTrimmedText(companyField), getTrimmedText(emailField), getTrimmedText(passwordField));
			signUpTask = new SignUpTask().execute(signUpData);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		setTitle(R.string.sign_up);

		contentFlipper = (ViewFlipper) findViewById(R.id.content_flipper);
		firstNameField = (EditText) findViewById(R.id.first_name);
		lastNameField = (EditText) findViewById(R.id.last_name);
		companyField = (EditText) findViewById(R.id.company_name);
		emailField = (EditText) findViewById(R.id.email);
		passwordField = (EditText) findViewById(R.id.password);

		// The listener returns true for every action, so all editor actions are consumed, but only
		// GO submits.
		passwordField.setOnEditorActionListener((textView, actionId, keyEvent) -> {
			if (actionId == EditorInfo.IME_ACTION_GO) {
				attemptSignUp();
			}
			return true;
		});
		Button signUpButton = (Button) findViewById(R.id.sign_up_submit);
		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptSignUp();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// A running sign-up is cancelled so it does not report back to a destroyed activity.
		if (signUpTask != null) {
			signUpTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackActivityScreen("Sign Up", this);
	}
}
