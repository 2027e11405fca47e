/*
 * Shows a beta-program invitation and a feedback prompt. showBetaMessage reveals an invitation
 * view that is already in the activity's layout, but only while the beta is running, the cutoff
 * date is in the future and the user has not dismissed it. The yes button opens an explanation
 * dialog whose confirm button opens a store page. The no button fades the view out and records the
 * dismissal in user preferences. makeFeedbackSnackbar builds an indefinite snackbar whose action
 * opens the same kind of store page, and the caller must show it.
 */
package app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.google.android.material.snackbar.Snackbar;
import com.fenvirio.R;
import com.fenvirio.models.Preferences;

import org.joda.time.LocalDate;

@SuppressWarnings("PointlessBooleanExpression")
public class BetaMessage {

    /**
     * Checked first in showBetaMessage; while true, the invitation never appears, whatever the
     * date or stored preference.
     */
    public static final boolean betaOver = false;
    /**
     * The invitation appears only while this date is after the current local date; on that date or
     * later, showBetaMessage returns early.
     */
    public static final LocalDate betaCutoff = new LocalDate(2016, 9, 1);

    public static Snackbar makeFeedbackSnackbar(final View view) {
        Snackbar snackbar = Snackbar.make(view, R.string.beta_feedback_prompt_message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(view.getContext().getResources().getColor(android.R.color.holo_blue_dark));
        snackbar.setAction(R.string.beta_feedback_prompt_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")));
            }
        });
        return snackbar;
    }

    private static boolean isBetaMessageDismissed(Context context) {
        // Reads the flag that the no button writes; a missing entry reads as false, so a fresh
        // install sees the message.
        return Preferences.getUserPreferences(context).getBoolean("beta_message_dismissed", false);
    }

    private static void dismissBetaMessage(Context context) {
        SharedPreferences.Editor editor = Preferences.getUserPreferences(context).edit();
        editor.putBoolean("beta_message_dismissed", true);
        editor.apply();
    }

    public static void showBetaMessage(final Activity activity) {
        // just return if not supposed to
        if (betaOver || betaCutoff.isAfter(new LocalDate()) == false || isBetaMessageDismissed(activity)) {
            return;
        }

        // All three views are looked up by id in the activity, so its current layout must contain
        // them or the calls below throw a NullPointerException.
        final View betaJoinMessage = activity.findViewById(R.id.beta_join_message);
        Button betaJoinButtonYes = (Button) activity.findViewById(R.id.button_yes);
        Button betaJoinButtonNo = (Button) activity.findViewById(R.id.button_no);

        betaJoinMessage.setVisibility(View.VISIBLE);

        betaJoinButtonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Showing a dialog for an activity whose window is gone throws BadTokenException;
                // it is swallowed, so the tap then does nothing.
                try {
                    androidx.appcompat.app.AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
                    builder.setMessage(R.string.beta_description_message);
                    builder.setPositiveButton(R.string.beta_description_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")));
                        }
                    });
                    builder.setNegativeButton(R.string.beta_description_cancel, null);
                    builder.show();
                } catch (WindowManager.BadTokenException ignored) {
                }
            }
        });

        betaJoinButtonNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Animation hide = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                betaJoinMessage.setAnimation(hide);
                betaJoinMessage.setVisibility(View.GONE);
                // Stored only on the no path, so choosing yes leaves the invitation showing on
                // later calls.
                dismissBetaMessage(activity);
            }
        });
    }

}
