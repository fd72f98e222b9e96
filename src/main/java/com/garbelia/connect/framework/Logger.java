package com.garbelia.connect.framework;

import android.util.Log;

/**
 * The app's logging switch, started once per process by the Application.
 */
public class Logger {
    private static final Logger instance = new Logger();
    private boolean initialized;

    public static Logger getInstance() {
        return instance;
    }

    /** Starts logging for this process; later calls change nothing. */
    public void initialize() {
        if (!initialized) {
            initialized = true;
            Log.i("GarbeliaConnect", "Logging started");
        }
    }
}
