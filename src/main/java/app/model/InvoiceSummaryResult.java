/*
 * Result carrying the outstanding invoices summary that InvoiceSummaryTask fetched.
 */
package app.model;

import com.fenvirio.models.v2.InvoicesStub;

public class InvoiceSummaryResult extends BaseResult {
    public InvoicesStub summary;
}
