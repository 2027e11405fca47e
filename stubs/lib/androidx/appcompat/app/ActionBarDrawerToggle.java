// Stand-in for androidx.appcompat's ActionBarDrawerToggle: the action bar's home button opens and
// closes the DrawerLayout's start drawer, and its description tells which of the two it does. Its
// icon is the drawer indicator, here a plain white bar (the library draws three bars in code).
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggle {
    private final Activity mActivity;
    private final DrawerLayout mDrawerLayout;
    private final int mOpenDrawerContentDescRes;
    private final int mCloseDrawerContentDescRes;
    private final ShapeDrawable mIndicator = new ShapeDrawable(new RectShape());

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        mOpenDrawerContentDescRes = openDrawerContentDescRes;
        mCloseDrawerContentDescRes = closeDrawerContentDescRes;
        float dp = activity.getResources().getDisplayMetrics().density;
        mIndicator.setIntrinsicWidth(Math.round(18 * dp));
        mIndicator.setIntrinsicHeight(Math.round(12 * dp));
        mIndicator.getPaint().setColor(Color.WHITE);
    }

    public void syncState() {
        if (mActivity.getActionBar() != null) {
            mActivity.getActionBar().setHomeAsUpIndicator(mIndicator);
        }
        setActionBarDescription(mDrawerLayout.isDrawerOpen(GravityCompat.START)
                ? mCloseDrawerContentDescRes : mOpenDrawerContentDescRes);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            // This stub opens or closes the drawer without checking its lock mode, unlike the
            // library, which leaves a drawer locked open or locked closed as it is.
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            syncState();
            return true;
        }
        return false;
    }

    public void onDrawerClosed(View drawerView) {
        setActionBarDescription(mOpenDrawerContentDescRes);
    }

    private void setActionBarDescription(int contentDescRes) {
        android.app.ActionBar actionBar = mActivity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeActionContentDescription(contentDescRes);
        }
    }
}
