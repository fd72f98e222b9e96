// Stand-in for the Ayla SDK's AylaAuthProvider.
package com.garbelia.aylasdk.auth;

public interface AylaAuthProvider {
}
