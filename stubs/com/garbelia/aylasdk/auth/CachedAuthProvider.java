// Stand-in for the Ayla SDK's CachedAuthProvider.
package com.garbelia.aylasdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class CachedAuthProvider implements AylaAuthProvider {
    private static final String PREFS = "aylasdk_cached_auth";
    private final AylaAuthorization authorization;

    private CachedAuthProvider(AylaAuthorization authorization) {
        this.authorization = authorization;
    }

    public AylaAuthorization getAuthorization() {
        return authorization;
    }

    public static void cacheAuthorization(Context context, AylaAuthorization authorization) {
        prefs(context).edit()
                .putString("email", authorization.getEmail())
                .putString("token", authorization.getAccessToken())
                .apply();
    }

    public static CachedAuthProvider getCachedProvider(Context context) {
        SharedPreferences prefs = prefs(context);
        String email = prefs.getString("email", null);
        String token = prefs.getString("token", null);
        return email == null || token == null ? null : new CachedAuthProvider(new AylaAuthorization(email, token));
    }

    public static void clearCachedAuthorization(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
