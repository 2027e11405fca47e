package app.helper;

import android.content.Context;

import com.shared.util.EntryChangeNotifier;

/**
 * Follows a local save that queued its own sync command: the unsynced badge recounts, as after a
 * timesheet save.
 */
public class SyncUtils {

    public static void requestSync(Context context) {
        EntryChangeNotifier.notifyChanged(context);
    }
}
