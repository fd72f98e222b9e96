// Stand-in for the Ayla SDK's AylaDSManager.
package com.garbelia.aylasdk;

public class AylaDSManager {
    public enum AylaDSSubscriptionType {
        AylaDSSubscriptionTypeDatapoint("datapoint");

        private final String value;

        AylaDSSubscriptionType(String value) {
            this.value = value;
        }

        public String stringValue() {
            return value;
        }
    }
}
