// Stand-in for the Ayla SDK's UsernameAuthProvider.
package com.garbelia.aylasdk.auth;

public class UsernameAuthProvider implements AylaAuthProvider {
    private final String username;
    private final String password;

    public UsernameAuthProvider(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
