package com.misaza.oaid;

import android.app.Application;

/**
 * Stand-in for the device identifier (OAID) library: the identifier comes from the phone maker's
 * system services, which no machine here has, so it only keeps the application.
 */
public class DeviceIdentifier {
    private static Application application;

    public static void register(Application app) {
        application = app;
    }
}
