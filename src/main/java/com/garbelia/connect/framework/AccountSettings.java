package com.garbelia.connect.framework;

import com.garbelia.aylasdk.error.AylaError;

/**
 * The signed-in account's settings, answered by AMAPCore.fetchAccountSettings once the user's
 * profile and contacts are loaded.
 */
public class AccountSettings {

    public static class AccountSettingsCallback {
        /** settings is null when loading failed; error then tells why, where known. */
        public void settingsUpdated(AccountSettings settings, AylaError error) {
        }
    }
}
