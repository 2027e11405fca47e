// Stand-in for androidx.core's NavUtils: up navigation through the framework Activity, which reads
// the parent from the manifest's parentActivityName.
package androidx.core.app;

import android.app.Activity;
import android.content.Intent;

public final class NavUtils {
    private NavUtils() {
    }

    public static Intent getParentActivityIntent(Activity sourceActivity) {
        return sourceActivity.getParentActivityIntent();
    }

    public static boolean shouldUpRecreateTask(Activity sourceActivity, Intent targetIntent) {
        return sourceActivity.shouldUpRecreateTask(targetIntent);
    }

    public static void navigateUpTo(Activity sourceActivity, Intent upIntent) {
        sourceActivity.navigateUpTo(upIntent);
    }
}
