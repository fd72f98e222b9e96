// Stand-in for the Ayla SDK's AylaAuthorization.
package com.garbelia.aylasdk.auth;

public class AylaAuthorization {
    private final String email;
    private final String accessToken;

    public AylaAuthorization(String email, String accessToken) {
        this.email = email;
        this.accessToken = accessToken;
    }

    public String getEmail() {
        return email;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
