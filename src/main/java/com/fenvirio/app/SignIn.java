/*
 * Shows a sign-in form for subdomain, email and password, filled from saved instance state or else
 * from the active account, in which case the button reads Save and a menu is shown. Pressing the
 * button shows a progress dialog and runs callSignIn in an AsyncTask, where each failure becomes a
 * LoginException whose message comes back as a String. The result goes to whichever SignIn
 * instance was last resumed, held in the static current field, so a recreated activity still
 * receives it. A String is shown as a toast and an account opens the timesheet.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import co.touchlab.ir.UserActionLog;

import com.fenvirio.ActivityUtils;
import com.fenvirio.R;
import app.error.ApiRuntimeException;
import com.fenvirio.api.TransientException;
import com.fenvirio.models.Account;
import com.fenvirio.util.HarvestUtils;

import java.sql.SQLException;

public class SignIn extends AbstractHarvestActivity
{
    public static final String KEY_SUBDOMAIN = "SUBDOMAIN";
    public static final String KEY_EMAIL = "EMAIL";
    public static final String KEY_PASSWORD = "PASSWORD";
    public static final int PROGRESS_DIALOG = 1234;

    private EditText subdomain;
    private EditText email;
    private EditText password;
    /**
     * Set in onResume and cleared in onDestroy only by the same instance, so an old activity's
     * destroy can't clear a replacement that has already resumed.
     */
    private static SignIn current;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);
        getHelper().dumpDbFile(this);

        subdomain = (EditText) findViewById(R.id.subdomain);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);

        Account activeAccount = getActiveAccount();

        String sub = null;
        String em = null;
        String pass = null;

		Button signInButton = (Button) findViewById(R.id.signInSubmit);

        // Saved state wins over the stored account, so text typed before recreation, such as a
        // rotation, is kept.
        if (savedInstanceState != null) {
            sub = savedInstanceState.getString(KEY_SUBDOMAIN);
            em = savedInstanceState.getString(KEY_EMAIL);
            pass = savedInstanceState.getString(KEY_PASSWORD);
        } else if (activeAccount != null) {
            sub = activeAccount.getSubdomain();
            em = activeAccount.getEmail();
            pass = activeAccount.getPassword();
            findViewById(R.id.signinMenu).setVisibility(View.VISIBLE);
            ((Button)signInButton).setText("Save");
        }

        wireScreen();

        subdomain.setText(sub);
        email.setText(em);
        password.setText(pass);

		new Handler().postDelayed(new Runnable()
        {
			@Override
			public void run()
            {
                subdomain.requestFocus();
				ActivityUtils.showKeys(SignIn.this, subdomain);
			}
		}, 300);

        signInButton.setOnClickListener(new UserActionLog.OnClickListener("signInButton")
        {
            @Override
			public void onClickLogged(View v)
            {
				showDialog(PROGRESS_DIALOG);

                new AsyncTask()
                {
                    @Override
                    protected Object doInBackground(Object... objects)
                    {
                        // callSignIn reads the EditText fields on this background thread; the
                        // result is an Account, null, or an error message String.
                        Object callRet;

                        try
                        {
                            callRet = callSignIn();
                        }
                        catch (SignIn.LoginException e)
                        {
                            callRet = e.getMessage();
                        }

                        return callRet;
                    }

                    @Override
                    protected void onPostExecute(Object letsDie)
                    {
                        // Uses the static current instance rather than the enclosing one; if the
                        // activity was destroyed and not replaced, the result is dropped.
                        SignIn activity = current;
                        if(activity == null)
                        {
                            return;
                        }
                        activity.removeDialog(PROGRESS_DIALOG);

                        // A null result, from signIn returning no account without throwing, only
                        // dismisses the dialog and shows nothing.
                        if(letsDie != null)
                        {
                            if(letsDie instanceof String)
                            {
                                Toast.makeText(activity, (String) letsDie, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Timesheet.callMe(activity);
                            }
                        }
                    }
                }.execute();

			}
		});
	}

    /**
     * Maps each failure type to a user message: API or security failures mean a failed login,
     * TransientException a network problem, SQLException a local database problem, and anything
     * else an unknown error. Each failure is logged before the message is thrown as a
     * LoginException.
     */
    private Account callSignIn() throws LoginException
    {
        String errorMessage = null;

        try {
            return HarvestUtils.signIn(subdomain.getText().toString(), email.getText().toString(), password.getText()
                    .toString(), getHelper(), this);
        } catch (ApiRuntimeException | SecurityException e) {
            ActivityUtils.loge(getClass(), e);
            errorMessage = "User login failed.  Please try again.";
        } catch (TransientException e)
        {
            ActivityUtils.loge(getClass(), e);
            errorMessage = "There appears to be a network error.  Please try again later.";
        }
        catch (SQLException e)
        {
            ActivityUtils.loge(getClass(), e);
            errorMessage = "Appliction error. Please try again. It failure repeats, please uninstall/reinstall application.";
        }
        catch(Exception e)
        {
            ActivityUtils.loge(getClass(), e);
            errorMessage = "Unknown error.  Please contact support.";
        }

        if(errorMessage != null)
        {
            throw new LoginException(errorMessage);
        }
        else
        {
            return null;
        }
    }

	@Override
	protected Integer selectedMenu() {
		return null;
	}

	/**
	 * Ignores id and builds an indeterminate progress dialog for every request; PROGRESS_DIALOG is
	 * the only id this class shows.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = ProgressDialog.show(this, "", "Signing In...", true);
		return dialog;
	}

	/**
	 * All three fields, including the password, are stored so onCreate can refill them after
	 * recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_SUBDOMAIN, subdomain.getText().toString());
		outState.putString(KEY_EMAIL, email.getText().toString());
		outState.putString(KEY_PASSWORD, password.getText().toString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		current = this;
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	public static void callMe(Activity source)
    {
		Intent i = new Intent(source, SignIn.class);
		source.startActivity(i);
	}

    /**
     * Checked wrapper that carries only a user-facing message, which doInBackground turns into its
     * String result.
     */
    private static class LoginException extends Exception
    {
        private LoginException(String s)
        {
            super(s);
        }
    }
}
