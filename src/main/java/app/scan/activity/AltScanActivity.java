/*
 * Passes 3111 to the base scan and discards the result of getResult. A token-verification failure
 * is printed and its message is passed to the listener if one is set.
 */
package app.scan.activity;

import android.app.Activity;

import app.scan.activity.exception.kptAuthTokenVerificationException;
import app.scan.base.BaseScanActivity;

public class AltScanActivity extends BaseScanActivity {

    public AltScanActivity(Activity activity) {
        super(activity, 3111);
    }

    public void fetch() {
        try {
            getResult();
        } catch (kptAuthTokenVerificationException e) {
            e.printStackTrace();

            if(listener != null) {
                listener.onError(e.getMessage());
            }
        }
    }

}
