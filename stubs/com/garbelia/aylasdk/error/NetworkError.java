// Stand-in for the Ayla SDK's NetworkError.
package com.garbelia.aylasdk.error;

public class NetworkError extends AylaError {
    public NetworkError(String message) {
        super(ErrorType.NetworkError, message);
    }
}
