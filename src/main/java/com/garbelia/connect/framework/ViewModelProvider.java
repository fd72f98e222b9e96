package com.garbelia.connect.framework;

/**
 * Hands the session the app's own device models; the app builds them in GarbeliaDeviceFactory, so
 * this provider adds nothing of its own.
 */
public class ViewModelProvider {
}
