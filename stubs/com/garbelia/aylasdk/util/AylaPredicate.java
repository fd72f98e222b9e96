// Stand-in for the Ayla SDK's AylaPredicate.
package com.garbelia.aylasdk.util;

public interface AylaPredicate<T> {
    boolean test(T t);
}
