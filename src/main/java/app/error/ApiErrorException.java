/*
 * Checked API exception that can carry the server's APIError body; when built from a cause it has
 * no APIError, so getApiError returns null.
 */
package app.error;

import com.fenvirio.models.v2.APIError;

/**
 * Exception for API error responses
 */
public class ApiErrorException extends BaseApiException {
    private APIError apiError;

    public ApiErrorException(String errorMessage, APIError error) {
        super(errorMessage);
        apiError = error;
    }

    public APIError getApiError() {
        return apiError;
    }

    public ApiErrorException(Throwable cause) {
        super(cause);
    }
}
