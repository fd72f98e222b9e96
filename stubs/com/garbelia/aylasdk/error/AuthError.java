// Stand-in for the Ayla SDK's AuthError.
package com.garbelia.aylasdk.error;

public class AuthError extends AylaError {
    private final String detailMessage;

    public AuthError(String detailMessage) {
        super(ErrorType.AuthError, detailMessage);
        this.detailMessage = detailMessage;
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
