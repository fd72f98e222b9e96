// Stand-in for the Ayla SDK's ServerError.
package com.garbelia.aylasdk.error;

public class ServerError extends AylaError {
    private final int serverResponseCode;

    public ServerError(int serverResponseCode, String message) {
        super(ErrorType.ServerError, message);
        this.serverResponseCode = serverResponseCode;
    }

    public int getServerResponseCode() {
        return serverResponseCode;
    }
}
