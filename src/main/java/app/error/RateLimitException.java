package app.error;

public class RateLimitException extends BaseApiException {
    /**
     * Stored exactly as given; message and cause stay null.
     */
    private long retryAfter;

    public RateLimitException(long retryTime) {
        retryAfter = retryTime;
    }

    public long getRetryAfter() {
        return retryAfter;
    }
}
