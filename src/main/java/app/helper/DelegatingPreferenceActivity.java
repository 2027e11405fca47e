package app.helper;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public class DelegatingPreferenceActivity extends PreferenceActivity {

    private androidx.appcompat.app.g_2 delegate;

    /**
     * Created on first use and cached, so every override below talks to the same delegate for the
     * whole life of the activity.
     */
    private androidx.appcompat.app.g_2 getDelegate() {
        if (delegate == null) {
            delegate = androidx.appcompat.app.g_2.e(this, null);
        }
        return delegate;
    }

    /**
     * Content views go only through the delegate. Super is never called here or in the
     * setContentView overloads, so the framework's own content handling is bypassed.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().c(view, params);
    }

    public androidx.appcompat.app.a getSupportActionBar() {
        return getDelegate().l();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().k();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().n();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().q(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These delegate calls come before super.onCreate, while every other lifecycle hook calls
        // super first. Keep that order when adding hooks.
        getDelegate().m();
        getDelegate().r(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().s();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().t(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().u();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().x();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().F(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().A(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().B(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().C(view, params);
    }

}
