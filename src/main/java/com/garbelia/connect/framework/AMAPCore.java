/*
 * Starts the Ayla SDK from a SessionParameters and keeps one process-wide instance holding the
 * application context, those parameters, a ContactManager and the signed-in user. initialize must
 * run first, since sharedInstance answers null until then. The session manager and device manager
 * are not stored. Each is looked up by the configured session name on every call, so they follow
 * whatever session startSession signed in under that name. fetchAccountSettings chains the profile
 * fetch into the contact fetch and answers its callback once.
 */
package com.garbelia.connect.framework;

import android.content.Context;

import com.android.volley.Response;
import com.garbelia.aylasdk.AylaDeviceManager;
import com.garbelia.aylasdk.AylaLog;
import com.garbelia.aylasdk.AylaSessionManager;
import com.garbelia.aylasdk.AylaSystemSettings;
import com.garbelia.aylasdk.AylaUser;
import com.garbelia.aylasdk.MiteNia;
import com.garbelia.aylasdk.auth.AylaAuthProvider;
import com.garbelia.aylasdk.auth.AylaAuthorization;
import com.garbelia.aylasdk.error.ErrorListener;

/**
 * The app's core over the Ayla SDK: starts the SDK for the configured service, opens the session
 * and hands out its session manager, device manager, current user and contacts.
 */
public class AMAPCore {
    public static final String DEFAULT_SUPPORT_EMAIL_ADDRESS = "support@garbelia.example";

    private static AMAPCore sInstance;

    private final Context context;
    private final SessionParameters sessionParameters;
    private final ContactManager contactManager = new ContactManager();
    private AylaUser currentUser;

    /**
     * What the app asks of the SDK and of its cloud account; AylaCloudProvider fills it.
     */
    public static class SessionParameters {
        public String appId;
        public String appSecret;
        public String appVersion;
        public String sessionName = "AMAPSession";
        public String deviceSsidRegex;
        public AylaSystemSettings.ServiceType serviceType = AylaSystemSettings.ServiceType.Field;
        public AylaSystemSettings.ServiceLocation serviceLocation = AylaSystemSettings.ServiceLocation.USA;
        public ViewModelProvider viewModelProvider;
        public boolean enableLANMode;
        public boolean allowLANLogin;
        public boolean allowDSS;
        public boolean ssoLogin;
        public String[] dssSubscriptionTypes;
        public String[] deviceSortingDescriptors;
        public AylaLog.LogLevel loggingLevel = AylaLog.LogLevel.None;
        public AylaLog.LogLevel fileLoggingLevel = AylaLog.LogLevel.None;
        public String registrationEmailSubject;
        public String resetPasswordEmailSubject;
        public String registrationEmailTemplateId;
        public String resetPasswordEmailTemplateId;
        public String registrationEmailBodyHTML;
        public String resetPasswordEmailBodyHTML;
        public String logsEmailAddress;

        public SessionParameters(Context context) {
        }
    }

    /**
     * Private: initialize is the only place an instance is made.
     */
    private AMAPCore(Context context, SessionParameters sessionParameters) {
        this.context = context;
        this.sessionParameters = sessionParameters;
    }

    public static AMAPCore sharedInstance() {
        return sInstance;
    }

    public static void initialize(SessionParameters parameters, Context context) {
        // Only the app id and secret, service type and location, and the DSS and LAN-login options
        // reach the SDK settings; every other parameter is kept only in sessionParameters.
        AylaSystemSettings settings = new AylaSystemSettings();
        // The application context is used here and for the instance, so the long-lived SDK and
        // singleton hold no Activity.
        settings.context = context.getApplicationContext();
        settings.appId = parameters.appId;
        settings.appSecret = parameters.appSecret;
        settings.serviceType = parameters.serviceType;
        settings.serviceLocation = parameters.serviceLocation;
        settings.allowDSS = parameters.allowDSS;
        settings.allowLANLogin = parameters.allowLANLogin;
        settings.dssSubscriptionTypes = parameters.dssSubscriptionTypes;
        MiteNia.initialize(settings);
        // A second initialize replaces the instance, so currentUser and the contact manager's
        // owner contact start empty again.
        sInstance = new AMAPCore(context.getApplicationContext(), parameters);
    }

    public Context getContext() {
        return context;
    }

    public SessionParameters getSessionParameters() {
        return sessionParameters;
    }

    /** The open session of the configured name, or null before sign-in. */
    public AylaSessionManager getSessionManager() {
        // Looked up on every call by sessionName, the same name startSession signs in with.
        return MiteNia.sharedInstance().getSessionManager(sessionParameters.sessionName);
    }

    public AylaDeviceManager getDeviceManager() {
        AylaSessionManager sessionManager = getSessionManager();
        return sessionManager == null ? null : sessionManager.getDeviceManager();
    }

    public AylaUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(AylaUser currentUser) {
        this.currentUser = currentUser;
    }

    public ContactManager getContactManager() {
        return contactManager;
    }

    public void startSession(AylaAuthProvider authProvider, Response.Listener<AylaAuthorization> successListener,
                             ErrorListener errorListener) {
        MiteNia.sharedInstance().getLoginManager().signIn(authProvider, sessionParameters.sessionName,
                successListener, errorListener);
    }

    /**
     * Loads the signed-in user's profile into currentUser and the contacts into the contact
     * manager, then answers the settings; an error answers null settings.
     */
    public void fetchAccountSettings(AccountSettings.AccountSettingsCallback callback) {
        AylaSessionManager sessionManager = getSessionManager();
        // Without a session the callback gets null settings and a null error, so a caller can't
        // tell this case from a failure by the error alone.
        if (sessionManager == null) {
            callback.settingsUpdated(null, null);
            return;
        }
        sessionManager.fetchUserProfile(user -> {
            // Set before the contacts are fetched, because ContactManager.fetchContacts reads the
            // current user through sharedInstance to find the owner contact by e-mail.
            currentUser = user;
            // Settings are made only when the contact step reports no error. That step answers
            // null even when creating a missing owner contact fails, so loading still succeeds
            // then.
            contactManager.fetchContacts(sessionManager, error -> callback.settingsUpdated(
                    error == null ? new AccountSettings() : null, error));
        }, error -> callback.settingsUpdated(null, error));
    }
}
