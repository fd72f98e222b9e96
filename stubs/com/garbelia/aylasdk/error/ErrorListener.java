// Stand-in for the Ayla SDK's ErrorListener.
package com.garbelia.aylasdk.error;

public interface ErrorListener {
    void onErrorResponse(AylaError error);
}
