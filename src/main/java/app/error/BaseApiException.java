package app.error;

/**
 * Base exception for API operations
 */
public abstract class BaseApiException extends Exception {
    /**
     * Tasks' shouldReRunOnThrowable posts a failed result and returns CANCEL for subclasses.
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
