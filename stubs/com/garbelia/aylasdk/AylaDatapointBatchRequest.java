// Stand-in for the Ayla SDK's AylaDatapointBatchRequest.
package com.garbelia.aylasdk;

public class AylaDatapointBatchRequest {
    final Object value;
    @SuppressWarnings("rawtypes")
    final AylaProperty property;

    @SuppressWarnings("rawtypes")
    public AylaDatapointBatchRequest(Object value, AylaProperty property) {
        this.value = value;
        this.property = property;
    }
}
