/*
 * Toggles a hidden developer section in the settings screen by counting taps on the version entry.
 * The state is a static tap counter and the last toast, shared across calls in the process.
 * resetDeveloperMode must run first to arm the counter; after that, handleVersionClick feeds taps
 * to toggleDeveloperMode. Switching on or off stores the preference, adds or removes the given
 * category on the screen and posts a FlagValue on the app's event bus. enableWebDebugging is a
 * separate helper for inspecting WebView content.
 */
package app.helper;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.fenvirio.R;
import com.fenvirio.app.BusHolder;
import com.fenvirio.app.HarvestApplication;
import app.model.FlagValue;

public class DeveloperMode {

  /**
   * Starts at 0, where toggleDeveloperMode does nothing, until resetDeveloperMode sets it to 21 or
   * to -1.
   */
  private static int devTapCount;
  /**
   * Holds the last toast so that a new one can cancel it instead of queueing behind it.
   */
  private static Toast devToast;

  // Counts down taps on the version entry; reaching zero switches developer mode on,
  // a negative count means it is on and the next tap switches it off.
  public static void toggleDeveloperMode(Context context, PreferenceCategory devCategory) {
    // Stays null for any other context; then only the preference, the toast and the bus event
    // change.
    PreferenceScreen preferences = null;
    if (context instanceof PreferenceActivity) {
      preferences = ((PreferenceActivity) context).getPreferenceScreen();
    }

    // Starting from 21, the first 16 taps are silent. The next four show a countdown from 4 to 1,
    // and the 21st reaches zero. At zero, developer mode switches on and the count becomes -1,
    // so the next tap switches it off.
    if (devTapCount > 0) {
      devTapCount--;

      if (devTapCount == 0) {
        AppPreferences.setDevPrefShow(context, true);
        devTapCount = -1;
        if (devToast != null) {
          devToast.cancel();
        }
        devToast = Toast.makeText(context, R.string.show_dev_on, Toast.LENGTH_LONG);
        devToast.show();

        if (preferences != null && devCategory != null) {
          preferences.addPreference(devCategory);
        }

        // Subscribers on the bus learn the new state without reading the preference.
        BusHolder.bus().post(new FlagValue(true));
      } else if (devTapCount > 0 && devTapCount < 5) {
        if (devToast != null) {
          devToast.cancel();
        }
        Resources resources = context.getResources();
        devToast = Toast.makeText(context, resources.getQuantityString(R.plurals.show_dev_countdown, devTapCount, devTapCount),
            Toast.LENGTH_SHORT);
        devToast.show();
      }

    } else if (devTapCount < 0) {
      if (devToast != null) {
        devToast.cancel();
      }

      // Impersonation is ended before developer mode is left.
      if (ImpersonationHelper.isImpersonating(context)) {
        ImpersonationHelper.stopImpersonation(context);
      }

      AppPreferences.setDevPrefShow(context, false);
      devTapCount = 21;
      devToast = Toast.makeText(context, R.string.you_are_no_longer_a_developer, Toast.LENGTH_LONG);
      devToast.show();

      if (preferences != null && devCategory != null) {
        preferences.removePreference(devCategory);
      }

      BusHolder.bus().post(new FlagValue(false));
    }
  }

  public static void handleVersionClick(PreferenceActivity context, Preference preference,
      PreferenceCategory devCategory) {
    // Taps on any other preference are ignored; a preference without a key makes this equals call
    // throw.
    if (preference.getKey().equals("version")) {
      DeveloperMode.toggleDeveloperMode(context, devCategory);
    }
  }

  public static void enableWebDebugging(final WebView webView) {
    // This platform flag is process-wide, so it affects every WebView in the app, not only this
    // one.
    WebView.setWebContentsDebuggingEnabled(true);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage cmsg) {
        Log.d("WebView", cmsg.message() + " -- From line "
                + cmsg.lineNumber() + " of "
                + cmsg.sourceId());
        // Returning true marks each console message as handled after it is logged.
        return true;
      }
    });
  }

  public static void resetDeveloperMode(Context context, PreferenceCategory devCategory){
    PreferenceScreen preferences = null;
    if (context instanceof PreferenceActivity){
      preferences = ((PreferenceActivity)context).getPreferenceScreen();
    }
    // When HarvestApplication.inDebugMode is set, the counter starts at -1, so developer mode
    // counts as on and the next version tap turns it off; otherwise 21 taps are needed.
    devTapCount = HarvestApplication.inDebugMode ? -1 : 21;
    devToast = null;
    if(!HarvestApplication.inDebugMode && preferences != null){
      preferences.removePreference(devCategory);
    }
  }
}
