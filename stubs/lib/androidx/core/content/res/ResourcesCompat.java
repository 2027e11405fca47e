// Stand-in for androidx.core's ResourcesCompat: loads a font resource through the framework.
package androidx.core.content.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    public static Typeface getFont(Context context, int id) throws Resources.NotFoundException {
        return context.getResources().getFont(id);
    }
}
