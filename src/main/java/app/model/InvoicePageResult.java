/*
 * Result for one invoice page; stateFilter is 0 for open and 1 for closed.
 */
package app.model;

import com.fenvirio.models.v2.InvoicesPage;

public class InvoicePageResult extends BaseResult {
    public InvoicesPage page;
    public int stateFilter;
}
