/*
 * Shows a screen that asks the user to sign in with Google again for one account, named by an id
 * and an email passed as intent extras. onCreate reads those extras into fields, puts the email in
 * the footer and sets up the sign-in button, which gets a GoogleApiClient only when Play services
 * are available. The sign-in result comes back through onActivityResult, which passes the email,
 * ID token and stored target account id to SignInActivity and then signs the Google client out.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.fenvirio.R;

import app.helper.GoogleSignInHelper;
import app.helper.ViewUtils;

public class GoogleSignInRequiredActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener  {
	private String email;
	private GoogleApiClient googleApiClient;
	private long targetAccountId;

	/**
	 * When Play services are missing, the button is disabled and grayed instead, and
	 * googleApiClient stays null.
	 */
	private void setupSignInButton() {
		Button signInButton = (Button)findViewById(R.id.sign_in_google_button);
		if (GoogleSignInHelper.isPlayServicesAvailable(this)) {
			googleApiClient = GoogleSignInHelper.createClientWithToken(this, this, email);
			signInButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The domain is reapplied from the current customDomainEnabled flag just
					// before sign-in, so the scheme and host in AuthConfig reflect any change made
					// since startup.
					HarvestApplication.configureDomain(
							GoogleSignInRequiredActivity.this,
							HarvestApplication.customDomainEnabled);
					GoogleSignInHelper.startSignIn(
							GoogleSignInRequiredActivity.this,
							null,
							googleApiClient);
				}
			});
		} else {
			signInButton.setEnabled(false);
			//noinspection deprecation
			signInButton.setTextColor(getResources().getColor(R.color.gray));
		}
	}

	/**
	 * The two flags together clear the existing task, so this screen starts a fresh back stack;
	 * the extra keys must match the ones onCreate reads.
	 */
	public static void start(Context context, long googleAccountId, String email) {
		Intent intent = new Intent(context, GoogleSignInRequiredActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("TARGET_ACCOUNT_ID", googleAccountId);
		intent.putExtra("EMAIL_ADDRESS", email);
		context.startActivity(intent);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Alerts only when the result carries a message; a failure without one is ignored.
		if (connectionResult.getErrorMessage() != null) {
			ViewUtils.showAlert(this, getString(
					R.string.google_connection_error,
					connectionResult.getErrorMessage()));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GoogleSignInHelper.RC_SIGN_IN) {
			// Any result other than RESULT_OK, such as a cancelled sign-in, ends here with no
			// message.
			if (resultCode == Activity.RESULT_OK) {
				GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				if (result.isSuccess()) {
					GoogleSignInAccount acct = result.getSignInAccount();
					SignInActivity.startGoogleSignIn(this, acct.getEmail(), acct.getIdToken(), targetAccountId, false);
					GoogleSignInHelper.signOut(googleApiClient);
				} else {
					ViewUtils.showAlert(this, getString(R.string.google_sign_in_fail_msg) + result.getStatus().getStatusMessage());
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_sign_in_required);

		Intent intent = getIntent();
		// A missing extra gives 0 as the target account id.
		targetAccountId = intent.getLongExtra("TARGET_ACCOUNT_ID", 0);
		email = intent.getStringExtra("EMAIL_ADDRESS");

		TextView footerMsg = (TextView)findViewById(R.id.footer_message);
		footerMsg.setText(getString(R.string.google_required_footer_message, email));

		setupSignInButton();
	}
}
