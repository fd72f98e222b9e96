// Stand-in for the Ayla SDK's MiteNia.
package com.garbelia.aylasdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MiteNia {
    private static MiteNia instance;

    private final AylaLoginManager loginManager = new AylaLoginManager();
    private final Map<String, AylaSessionManager> sessions = new HashMap<>();
    private AylaSystemSettings systemSettings;

    public static void initialize(AylaSystemSettings settings) {
        sharedInstance().systemSettings = settings;
    }

    public static synchronized MiteNia sharedInstance() {
        if (instance == null) instance = new MiteNia();
        return instance;
    }

    public AylaSystemSettings getSystemSettings() {
        return systemSettings;
    }

    public AylaLoginManager getLoginManager() {
        return loginManager;
    }

    public synchronized AylaSessionManager getSessionManager(String sessionName) {
        return sessions.get(sessionName);
    }

    public void onPause() {
        for (AylaSessionManager s : sessionList()) s.getDeviceManager().pause();
    }

    public void onResume() {
        for (AylaSessionManager s : sessionList()) s.getDeviceManager().resume();
    }

    /** Opens a session, or keeps the open one of that name when it belongs to the same account. */
    synchronized AylaSessionManager openSession(String sessionName, String email) {
        AylaSessionManager session = sessions.get(sessionName);
        if (session != null && session.email.equalsIgnoreCase(email)) return session;
        if (session != null) session.close();
        session = new AylaSessionManager(sessionName, email);
        sessions.put(sessionName, session);
        session.getDeviceManager().start();
        return session;
    }

    synchronized void removeSession(AylaSessionManager session) {
        sessions.values().remove(session);
    }

    void dropSessions() {
        for (AylaSessionManager s : sessionList()) s.close();
    }

    private synchronized ArrayList<AylaSessionManager> sessionList() {
        return new ArrayList<>(sessions.values());
    }
}
