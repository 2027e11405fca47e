package core.app.helper;

import android.util.Pair;

/**
 * The project and expense category a new expense starts with.
 */
public class SelectionCache {

    /**
     * The app stores no selection between expenses, so this is null and the picker opens.
     */
    public static Pair getSelection() {
        return null;
    }
}
