package app.model;

public class TextResult extends BaseResult {
    /**
     * Holds the string returned by the report request.
     */
    public String text;
    /**
     * Set to ReportTask's report type, 0 or 1, on success.
     */
    public int reportType;
}
