// Stand-in for the Ayla SDK's AylaAPIRequest.
package com.garbelia.aylasdk;

import com.android.volley.Response;
import com.garbelia.aylasdk.error.ErrorListener;

public class AylaAPIRequest<T> {
    public static class EmptyResponse {
    }

    public static <T> AylaAPIRequest<T> dummyRequest(Class<T> responseClass, Response.Listener<T> successListener,
                                                     ErrorListener errorListener) {
        return new AylaAPIRequest<>();
    }
}
