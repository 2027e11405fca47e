/*
 * Groups small view helpers: unit conversion, layout adjustments, keyboard and orientation
 * control, alert dialogs, tab visibility and form validation. Most stand alone. padViewToCenter
 * uses dpToPx, the alert helpers share createDialogBuilder so dialogs get one theme, and the email
 * and minimum-length checks run validateRequired first. Helpers that look views up by id assume
 * the activity's layout holds the tabs, toolbar, app bar and content views.
 */
package app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.fenvirio.R;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.Account;
import com.fenvirio.views.TodayIconDrawable;

import org.joda.time.LocalDate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewUtils {
    /**
     * An empty state set, shared so that no array is allocated per reset; applying it clears
     * pressed, focused and similar states.
     */
    private static final int[] NO_STATE = new int[0];

    public static void padViewToCenter(final View relativeToRoot, final View viewToCenter, final View viewToPad, final int padSizePx) {
        // Posted so it runs after layout, when the measured heights are known.
        viewToCenter.post(new Runnable() {
            @Override
            public void run() {
                // Nothing happens when there is no reference view.
                if (relativeToRoot != null) {
                    ViewGroup parent = (ViewGroup) relativeToRoot.getRootView();
                    View firstChild = parent.getChildAt(0);

                    int totalHeight = firstChild.getMeasuredHeight();
                    int contentHeight = relativeToRoot.getMeasuredHeight();

                    int height = viewToCenter.getMeasuredHeight();
                    // padSizePx is converted here as a dp value.
                    int calculatedPadding = dpToPx(viewToCenter.getContext(), padSizePx);

                    // Centres the view in the root's first child, subtracts the space above the
                    // content and adds the extra padding. With a 1000 px child, 900 px content, a
                    // 200 px view and 32 px extra, the top padding is 500 - 100 - 100 + 32 = 332.
                    int topPadding = (totalHeight / 2) - (height / 2) - (totalHeight - contentHeight) + calculatedPadding;
                    viewToPad.setPadding(0, topPadding, 0, 0);
                }
            }
        });
    }

    public static void resetDrawableState(Drawable d) {
        if (d != null) {
            d.setState(NO_STATE);
        }
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int dpToPx(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        // The cast truncates, so 3 dp at density 1.5 gives 4 px rather than 4.5.
        return (int) px;
    }

    public static String resolveUrl(Account account, String url) {
        if (url == null) {
            return null;
        }

        if (!url.startsWith("http")) {
            String subdomain = account != null ? account.getSubdomain() : "";
            String domain = HarvestApplication.domain;

            return HarvestApplication.scheme + "://" + subdomain + "." + domain + url;
        } else {
            return url;
        }
    }

    public static androidx.appcompat.app.AlertDialog.Builder createDialogBuilder(Context context) {
        return new androidx.appcompat.app.AlertDialog.Builder(context, R.style.Theme_Harvest_Dialog);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window for the keyboard
        // to close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isPointInView(View view, int x, int y) {
        // Translation is added to the layout bounds and rounded by adding 0.5 and truncating, so
        // 2.6 px becomes 3. A point on any edge counts as inside.
        int ex = (int) (androidx.core.view.ViewCompat.getTranslationX(view) + 0.5f);
        int ey = (int) (androidx.core.view.ViewCompat.getTranslationY(view) + 0.5f);
        int left = view.getLeft() + ex;
        int right = view.getRight() + ex;
        int top = view.getTop() + ey;
        int bottom = view.getBottom() + ey;

        return x >= left && x <= right && y >= top && y <= bottom;
    }

    public static void toggleOrientation(Activity activity) {
        // Locks to the sensor variant of the current orientation. The screen can still turn 180
        // degrees but cannot switch between portrait and landscape until unlockOrientation.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    public static void showTabs(Activity a) {
        TabLayout tabLayout = (TabLayout) a.findViewById(R.id.tabs);
        tabLayout.setVisibility(View.VISIBLE);

        FrameLayout fram = a.findViewById(R.id.content_behavior);
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) fram.getLayoutParams();
        // Restoring the scrolling behaviour and zero margins lets the content slide under the app
        // bar again. The toolbar flags let it scroll away and snap back.
        p.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        p.setMargins(0, 0, 0, 0);

        final Toolbar toolbar = a.findViewById(R.id.toolbar);
        final AppBarLayout.LayoutParams layoutParams =
                (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS |
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
    }

    public static void hideTabs(Activity a) {
        TabLayout tabLayout = a.findViewById(R.id.tabs);
        tabLayout.setVisibility(View.GONE);

        FrameLayout fram = (FrameLayout) a.findViewById(R.id.content_behavior);
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) fram.getLayoutParams();
        AppBarLayout appbar = a.findViewById(R.id.appbar);
        // The app bar is expanded without animation before the behaviour is removed, so it is not
        // left scrolled off.
        appbar.setExpanded(true, false);
        p.setBehavior(null);

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // The content is pushed down by the theme's action bar height, or not at all when the
        // attribute does not resolve.
        if (a.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, a.getResources().getDisplayMetrics());
        }
        p.setMargins(0, actionBarHeight, 0, 0);
    }

    public static void setRefreshColors(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(R.color.harvest_orange_new, R.color.harvest_green, R.color.harvest_dark);
    }

    public static void setTodayIcon(LayerDrawable icon, Context context) {
        Drawable drawable = icon.findDrawableByLayerId(R.id.today_icon_day);

        TodayIconDrawable todayIcon;
        if (drawable != null && drawable instanceof TodayIconDrawable) {
            todayIcon = (TodayIconDrawable) drawable;
        } else {
            todayIcon = new TodayIconDrawable(context);
        }

        // The day comes from the device's default time zone.
        todayIcon.setDayNumber(new LocalDate().getDayOfMonth());

        // Mutated before the layer is replaced, so other users of the same drawable resource keep
        // their icon.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.today_icon_day, todayIcon);
    }

    public static void showAlert(Context context, final String alertText) {
        showAlertWithListeners(context, alertText, null, null);
    }

    public static void showAlertWithListeners(Context context, final String alertText, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        try {
            androidx.appcompat.app.AlertDialog.Builder alert = createDialogBuilder(context);
            alert.setMessage(alertText);
            alert.setPositiveButton(R.string.ok, okClickListener);
            // A null listener still lets the OK button close the dialog.
            alert.setOnCancelListener(cancelListener);
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            // the window is no longer valid, so the alert is skipped
        }
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static boolean validateEmail(EditText editText) {
        // An empty field fails the required check first, so it shows the required message rather
        // than the email one.
        if (validateRequired(editText)) {
            String inputText = editText.getText().toString();

            Pattern regex = Patterns.EMAIL_ADDRESS;
            Matcher matcher = regex.matcher(inputText);

            boolean isValid = matcher.matches();
            if (!isValid) {
                editText.setError(editText.getContext().getString(R.string.invalid_email));
                editText.requestFocus();
            } else {
                editText.setError(null);
            }
            return isValid;
        }

        return false;
    }

    public static boolean validateMinLength(EditText editText, int minLength) {
        if (validateRequired(editText)) {
            // Counts the characters of the text, so with minLength 8 the input abc fails and shows
            // the minimum-length message with 8.
            boolean isValid = editText.getText().toString().length() >= minLength;

            if (!isValid) {
                editText.setError(editText.getContext().getString(R.string.min_length_msg, String.valueOf(minLength)));
                editText.requestFocus();
            } else {
                editText.setError(null);
            }
            return isValid;
        }

        return false;
    }

    /**
     * Each check sets an error and focuses the field on failure, and clears the error on success.
     * When several fields are checked in turn, the last one that fails ends up focused.
     */
    public static boolean validateRequired(EditText editText) {
        boolean isValid = !TextUtils.isEmpty(editText.getText().toString());
        if (!isValid) {
            editText.setError(editText.getContext().getString(R.string.required));
            editText.requestFocus();
        } else {
            editText.setError(null);
        }
        return isValid;
    }
}
