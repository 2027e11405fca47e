package app.error;

/**
 * Base exception for API operations
 */
public abstract class BaseApiException extends Exception {
    /**
     * Tasks' s() post a failed result and return q.f for subclasses.
     */
    public BaseApiException() {
        super();
    }

    public BaseApiException(String message) {
        super(message);
    }

    public BaseApiException(Throwable cause) {
        super(cause);
    }
}
