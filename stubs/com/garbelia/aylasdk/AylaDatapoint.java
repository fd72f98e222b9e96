// Stand-in for the Ayla SDK's AylaDatapoint.
package com.garbelia.aylasdk;

import java.util.Date;

public class AylaDatapoint<T> {
    private final T value;
    private final Date createdAt;

    AylaDatapoint(T value, Date createdAt) {
        this.value = value;
        this.createdAt = createdAt;
    }

    public T getValue() { return value; }
    public Date getCreatedAt() { return createdAt; }
}
