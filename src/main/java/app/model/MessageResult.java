/*
 * Result carrying the invoice message that InvoiceMessageTask returned.
 */
package app.model;

import com.fenvirio.models.v2.InvoiceMessage;

public class MessageResult extends BaseResult {
    public InvoiceMessage message;
}
