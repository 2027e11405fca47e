/*
 * Base fragment that reports failed results and lost connectivity as short snackbars on its own
 * view, and finishes the hosting activity with an invoice result. Every snackbar path first checks
 * that the fragment is added and has a view, so calls made after the view is gone do nothing.
 */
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
        return isAdded() && getView() != null;
    }

    protected void handleResult(BaseResult result, boolean useError) {
        // Successful results show nothing; an aborted failure is reported as not connected rather
        // than with error text.
        if(!result.success && canShowSnackbar()) {
            if(!result.aborted) {
                String errorText;
                if(useError) {
                    errorText = result.error.getMessage();
                } else {
                    errorText = getString(R.string.general_error_msg);
                }
                Snackbar.make(getView(), errorText, Snackbar.LENGTH_SHORT).show();
            } else {
                showNotConnectedMessage();
            }
        }
    }

    protected void showNotConnectedMessage() {
        if(canShowSnackbar()) {
            Snackbar.make(getView(), R.string.notConnected, Snackbar.LENGTH_SHORT).show();
        }
    }

    protected void showStaleDataMessage() {
        if(canShowSnackbar())
            Snackbar.make(getView(), R.string.data_stale_error_msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * On success the invoice goes back as JSON under INVOICE with RESULT_OK; on failure only an
     * ERROR flag is sent, with RESULT_CANCELED. The activity is finished either way.
     */
    protected void finishWithInvoice(boolean success, Invoice invoice) {
        Intent resultIntent = new Intent();
        if (success) {
            resultIntent.putExtra("INVOICE", invoice.toJson());
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
        } else {
            resultIntent.putExtra("ERROR", true);
            getActivity().setResult(Activity.RESULT_CANCELED, resultIntent);
        }

        getActivity().finish();
    }

    /**
     * Returns a value from 0 up to Integer.MAX_VALUE - 1, so it is never negative.
     */
    protected int newRequestCode() {
        Random r = new Random();
        return r.nextInt(Integer.MAX_VALUE);
    }
}
