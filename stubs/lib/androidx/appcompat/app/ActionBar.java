// Stand-in for androidx.appcompat's ActionBar: forwards to the framework action bar it wraps.
package androidx.appcompat.app;

public class ActionBar {
    private final android.app.ActionBar mBar;

    private ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    /** Returns the wrapper of bar, reusing current when it already wraps it; null for no bar. */
    static ActionBar wrap(ActionBar current, android.app.ActionBar bar) {
        if (bar == null) {
            return null;
        }
        return current != null && current.mBar == bar ? current : new ActionBar(bar);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setTitle(CharSequence title) {
        mBar.setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        mBar.setSubtitle(subtitle);
    }

    public void setElevation(float elevation) {
        mBar.setElevation(elevation);
    }
}
