package app.model;

public class RecordResult extends BaseResult {
    /**
     * InvoiceArchiveTask stores the invoice id here, not a favorite id.
     */
    public long favoriteId;
}
