/*
 * API exception carrying only an Integer status code and no message; the code may be null.
 */
package app.error;

public class ErrorCodeException extends BaseApiException {
    private final Integer code;

    public ErrorCodeException(Integer statusCode) {
        code = statusCode;
    }

    public Integer getCode() {
        return code;
    }
}
