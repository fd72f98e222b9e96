// Stand-in for the Ayla SDK's AylaError.
package com.garbelia.aylasdk.error;

public class AylaError extends Exception {
    public enum ErrorType { AylaError, AuthError, NetworkError, ServerError, InvalidArgument, Precondition, Timeout }

    private final ErrorType errorType;

    public AylaError(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
