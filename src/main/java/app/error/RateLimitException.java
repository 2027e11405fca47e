/*
 * API exception recording the account id it concerns, with no message or cause.
 */
package app.error;

public class RateLimitException extends BaseApiException {
    private long accountId;

    public RateLimitException(long accountId) {
        this.accountId = accountId;
    }

    public long getAccountId() {
        return accountId;
    }
}
