/*
 * API exception that only wraps a causing exception and adds no state.
 */
package app.error;

public class NetworkFailureException extends BaseApiException {
    public NetworkFailureException(Exception cause) {
        super(cause);
    }
}
