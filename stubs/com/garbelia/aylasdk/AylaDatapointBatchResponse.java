// Stand-in for the Ayla SDK's AylaDatapointBatchResponse.
package com.garbelia.aylasdk;

public class AylaDatapointBatchResponse {
}
