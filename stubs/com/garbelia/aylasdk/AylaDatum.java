// Stand-in for the Ayla SDK's AylaDatum.
package com.garbelia.aylasdk;

public class AylaDatum {
    private final String key;
    private final String value;

    AylaDatum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }
    public String getValue() { return value; }
}
