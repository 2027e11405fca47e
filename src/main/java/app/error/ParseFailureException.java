/*
 * API exception that only wraps a causing exception and adds no state.
 */
package app.error;

public class ParseFailureException extends BaseApiException {
    public ParseFailureException(Exception cause) {
        super(cause);
    }
}
