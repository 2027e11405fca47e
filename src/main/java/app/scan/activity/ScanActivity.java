/*
 * Passes 4222 to the base scan and returns the barcode from getResult. On a token-verification
 * failure it prints the stack trace, tells the listener if one is set, and returns null.
 */
package app.scan.activity;

import android.app.Activity;

import app.scan.activity.exception.kptAuthTokenVerificationException;
import app.scan.base.BaseScanActivity;

public class ScanActivity extends BaseScanActivity {

    public ScanActivity(Activity activity) {
        super(activity, 4222);
    }

    public String fetchValue() {
        String barcode = null;

        try {
            barcode = getResult();
        } catch (kptAuthTokenVerificationException e) {
            e.printStackTrace();

            if(listener != null) {
                listener.onError(e.getMessage());
            }
        }

        return barcode;
    }

}
