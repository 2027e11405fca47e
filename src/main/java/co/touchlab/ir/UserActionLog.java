package co.touchlab.ir;

import android.app.Activity;
import android.view.View;

/**
 * This is for logging very high level things about a user's scenario, such as clicks
 * and activity navigation, into the MemLog.
 */
public class UserActionLog
{
    public static void buttonClicked(String buttonName)
    {
        MemLog.getInstance().ua("BUTTON_CLICK", "Button " + buttonName + " clicked");
    }

    public static void viewClicked(String viewName)
    {
        MemLog.getInstance().ua("CLICK", "View '" + viewName + "' clicked");
    }

    public static void viewLongClicked(String viewName)
    {
        MemLog.getInstance().ua("LONG_CLICK", "View '" + viewName + "' long clicked");
    }

    public static void activityStarted(String activity)
    {
        MemLog.getInstance().ua("ACTIVITY_STARTED", "Activity " + activity + " started");
    }

    public static void activityResumed(String activity)
    {
        MemLog.getInstance().ua("ACTIVITY_RESUMED", "Activity " + activity + " resumed");
    }

    public static void activityStarted(Activity activity)
    {
        String name = pullClassName(activity);
        activityStarted(name);
    }

    public static void activityResumed(Activity activity)
    {
        String name = pullClassName(activity);
        activityResumed(name);
    }

    private static String pullClassName(Activity activity)
    {
        // Keeps only the simple class name, so "a.b.MainActivity" becomes "MainActivity" and
        // "a.b.Outer$Inner" becomes "Outer$Inner". A name with no dot is kept whole.
        String name = activity.getClass().getName();
        int lastDot = name.lastIndexOf('.');
        if (lastDot > -1)
        {
            name = name.substring(lastDot+1);
        }
        return name;
    }

    /**
     * Extend OnClickListener so there's a good default implemented, and they just have to worry about their new logic.
     *
     */
    public static abstract class OnClickListener implements View.OnClickListener
    {
        /**
         * Used only as the label written to MemLog.
         */
        private String name;

        protected OnClickListener(String name)
        {
            this.name = name;
        }

        @Override
        public void onClick(View view)
        {
            // Logged before the subclass logic runs, so the click is recorded even if
            // onClickLogged throws.
            viewClicked(name);
            onClickLogged(view);
        }

        public abstract void onClickLogged(View view);
    }

    /**
     * Extend OnLongClickListener so there's a good default implemented, and they just have to worry about their new logic.
     *
     */
    public static abstract class OnLongClickListener implements View.OnLongClickListener
    {
        private String name;

        protected OnLongClickListener(String name)
        {
            this.name = name;
        }

        @Override
        public boolean onLongClick(View view)
        {
            // Logged first. The subclass's return value decides whether the long click is
            // consumed, as View.OnLongClickListener defines.
            viewLongClicked(name);
            return onLongClickLogged(view);
        }

        public abstract boolean onLongClickLogged(View view);
    }
}
