package app.common.model;

/**
 * Posted to ask the invoice list to fetch its data again from the start.
 */
public class FetchInvoicesRequest {
}
