/*
 * Base activity that sets up the layout's toolbar as the support action bar, handles up
 * navigation, and tracks whether the user has come back after a long enough absence. Subclasses
 * must set their layout through setContentView(int) so that setupToolbar runs after the layout
 * exists. onPause starts the shared DelayTimer, and onResume marks the session active only if that
 * timer fired in between; BroadcastFragment reads this flag through isSessionActive. The deep-link
 * check compares the host of the launching URI with the current account's subdomain.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.material.appbar.AppBarLayout;
import com.fenvirio.R;

import app.helper.DelayTimer;
import app.helper.ImpersonationHelper;

public abstract class ToolbarActivity extends AppCompatActivity {
    /**
     * Filled lazily by getToolbar, which repeats the lookup on each call while the field is still
     * null.
     */
    Toolbar toolbar;
    private boolean sessionActive = false;

    /**
     * Returns the host up to its first dot, so "acme.example.com" gives "acme", or the whole host
     * when it has no dot. Returns null when the intent carries no data URI or the URI has no host.
     */
    private String getDeepLinkSubdomain(Intent intent) {
        Uri uri = intent.getData();

        if(uri != null && uri.getHost() != null) {
            String host = uri.getHost();
            int dot = host.indexOf(".");
            return dot >= 0 ? host.substring(0, dot) : host;
        }
        return null;
    }

    private Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }

        return toolbar;
    }

    public static void launchWithFragment(Activity c, Intent fragmentLauncher, int fragmentIndex) {
        Intent upIntent = NavUtils.getParentActivityIntent(c);
        // A new back stack is built when the parent task must be recreated or the launcher intent
        // carries an action. Only this branch passes fragment_index; the other branch returns to
        // the existing parent with CLEAR_TOP.
        if (NavUtils.shouldUpRecreateTask(c, upIntent)
                || fragmentLauncher.getAction() != null) {
            androidx.core.app.TaskStackBuilder builder = androidx.core.app.TaskStackBuilder.create(c);
            builder.addParentStack(c);

            // Tell the last intent of the task stack which fragment to show
            Intent intent = builder.editIntentAt(builder.getIntentCount() - 1);
            intent.putExtra("fragment_index", fragmentIndex);

            builder.startActivities();

        } else {
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(c, upIntent);
        }
    }

    private void setupToolbar() {
        Toolbar tb = getToolbar();
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar);
        if (tb != null) {
            setSupportActionBar(tb);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (appBar != null)
                androidx.core.view.ViewCompat.setElevation(appBar, getResources().getDimensionPixelSize(R.dimen.action_bar_elevation));

        }
    }

    protected boolean checkDeepLinkAccount(Context c) {
        String deepLinkSubdomain = getDeepLinkSubdomain(getIntent());

        // An intent with no URI host gives a null subdomain, which never equals the account's
        // subdomain, so such an intent fails this check while an account is set. When there is no
        // current account, the check always passes.
        if (HarvestApplication.getCurrentAccount() != null
                && !HarvestApplication.getCurrentAccount().getSubdomain().equals(deepLinkSubdomain)) {
            Toast.makeText(c, R.string.deep_link_account_error, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Sets the subtitle and leaves the action bar title untouched.
     */
    public void setActionBarTitle(String title) {

        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(title);
    }

    public void updateToolbarColor(boolean useDarkTheme) {
        ViewGroup toolbar = getToolbar();
        if (toolbar == null)
            return;

        // Impersonation takes priority over the theme flag. When not impersonating and
        // useDarkTheme is true, as onResume passes, neither colour is changed.
        if (ImpersonationHelper.isImpersonating(this)) {
            toolbar.setBackgroundColor(Color.RED);
            getWindow().setStatusBarColor(Color.parseColor("#B30000"));
        } else if (!useDarkTheme) {
            TypedArray a = getTheme().obtainStyledAttributes(R.style.Theme_Harvest, new int[]{R.attr.colorPrimary});
            int attributeResourceId = a.getResourceId(0, 0);
            a.recycle(); // recycle() must be called after obtainStyledAttributes()
            toolbar.setBackgroundResource(attributeResourceId);
            getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Home finishes this activity rather than navigating to a declared parent.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        sessionActive = false;
        DelayTimer.getInstance().start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause clears sessionActive, so it becomes true only when the timer fired while the
        // activity was paused. Cancelling afterwards stops a pending timer from firing later.
        if (DelayTimer.getInstance().hasFired())
            sessionActive = true;

        DelayTimer.getInstance().cancel();

        updateToolbarColor(true);
    }

    @Override
    public void setContentView(int layout) {
        // The layout must be inflated before setupToolbar looks up the toolbar and app bar views.
        super.setContentView(layout);
        setupToolbar();
    }

}
