// Stand-in for androidx.appcompat's AppCompatDelegate: lets an activity that is not an
// AppCompatActivity set its content and menus through its window directly and reach its action
// bar as a support ActionBar.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class AppCompatDelegate {
    private final Activity mActivity;
    private ActionBar mActionBar;

    private AppCompatDelegate(Activity activity) {
        mActivity = activity;
    }

    public static AppCompatDelegate create(Activity activity, AppCompatCallback callback) {
        return new AppCompatDelegate(activity);
    }

    public ActionBar getSupportActionBar() {
        mActionBar = ActionBar.wrap(mActionBar, mActivity.getActionBar());
        return mActionBar;
    }

    public MenuInflater getMenuInflater() {
        return new MenuInflater(mActivity);
    }

    public void setContentView(int resId) {
        mActivity.getWindow().setContentView(resId);
    }

    public void setContentView(View view) {
        mActivity.getWindow().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mActivity.getWindow().setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        mActivity.getWindow().addContentView(view, params);
    }

    public void invalidateOptionsMenu() {
        mActivity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    public void setTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    // The window itself holds the content and the action bar, so the lifecycle hooks have
    // nothing to add.
    public void installViewFactory() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onPostResume() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
