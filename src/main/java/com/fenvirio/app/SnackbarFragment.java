package com.fenvirio.app;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.fenvirio.R;
import com.fenvirio.models.v2.Invoice;

import app.model.BaseResult;

import java.util.Random;

public abstract class SnackbarFragment extends Fragment {
    private boolean canShowSnackbar() {
        return b0() && X() != null;
    }

    /**
     * Does nothing on success or when no snackbar can be shown. Aborted results show the
     * not-connected message instead of an error. useError requires result.error to be non-null.
     */
    protected void handleResult(BaseResult result, boolean useError) {
        if(!result.success && canShowSnackbar()) {
            if(!result.aborted) {
                String errorText;
                if(useError) {
                    errorText = result.error.getMessage();
                } else {
                    errorText = T(R.string.general_error_msg);
                }
                Snackbar.a0(X(), errorText, Snackbar.LENGTH_SHORT).P();
            } else {
                showNotConnectedMessage();
            }
        }
    }

    protected void showNotConnectedMessage() {
        if(canShowSnackbar()) {
            Snackbar.Z(X(), R.string.notConnected, Snackbar.LENGTH_SHORT).P();
        }
    }

    protected void showStaleDataMessage() {
        if(canShowSnackbar())
            Snackbar.Z(X(), R.string.data_stale_error_msg, Snackbar.LENGTH_SHORT).P();
    }

    /**
     * A successful result requires a non-null invoice. The activity finishes in both cases.
     */
    protected void finishWithInvoice(boolean success, Invoice invoice) {
        Intent resultIntent = new Intent();
        if (success) {
            resultIntent.putExtra("INVOICE", invoice.toJson());
            s().setResult(Activity.RESULT_OK, resultIntent);
        } else {
            resultIntent.putExtra("ERROR", true);
            s().setResult(Activity.RESULT_CANCELED, resultIntent);
        }

        s().finish();
    }

    protected int newRequestCode() {
        Random r = new Random();
        // Values range from 0 to Integer.MAX_VALUE minus 1. They are never negative but not
        // guaranteed to be unique.
        return r.nextInt(Integer.MAX_VALUE);
    }
}
