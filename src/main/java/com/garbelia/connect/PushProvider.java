/*
 * Initializes the push framework with the data model's sender id and app id, checking the selected
 * backend each time start runs.
 */
package com.garbelia.connect;

import com.garbelia.connect.framework.PushNotification;
import com.garbelia.connect.model.GarbeliaDataModel;

/**
 * Starts push notifications unless the Google backend is in use.
 */
public class PushProvider {
    public static void start() {
        CloudProviderUtil cloudProviderUtil = CloudProviderUtil.getInstance();
        if (!cloudProviderUtil.isGoogleBackend())
        {
            PushNotification.init(GarbeliaDataModel.Companion.getPushNotificationSenderId(),
                    GarbeliaDataModel.Companion.getAppId());
        }
    }
}
