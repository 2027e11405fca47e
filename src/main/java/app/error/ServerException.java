/*
 * Abstract API exception holding a message and a string error code. Its two nested subclasses,
 * ServerError and ClientError, differ only by type, so callers tell them apart with instanceof.
 */
package app.error;

public abstract class ServerException extends BaseApiException {
    private final String errorCode;

    /**
     * Package-private, so only classes in app.error, such as the nested ones, can extend it.
     */
    ServerException(String msg, Integer status, String err) {
        super(msg);
        errorCode = err;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public static class ServerError extends ServerException {
        public ServerError(String desc, Integer status, String err) {
            super(desc, status, err);
        }
    }

    public static class ClientError extends ServerException {
        public ClientError(String desc, Integer status, String err) {
            super(desc, status, err);
        }
    }
}
