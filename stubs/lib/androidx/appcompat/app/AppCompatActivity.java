// Stand-in for androidx.appcompat's AppCompatActivity: a FragmentActivity whose support action bar
// is the framework action bar, set from a Toolbar (the app theme has no window action bar).
package androidx.appcompat.app;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar mActionBar;

    public ActionBar getSupportActionBar() {
        mActionBar = ActionBar.wrap(mActionBar, getActionBar());
        return mActionBar;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
