/*
 * Wraps Firebase Analytics and Crashlytics behind one shared, replaceable object. Events are
 * dropped in dev builds or test mode, and also while no analytics object has been assigned.
 */
package com.garbelia.connect.model

import android.os.Bundle

import com.garbelia.connect.util.inTestMode
import com.garbelia.connect.util.isDevBuild
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlin.jvm.JvmStatic

open class FirebaseFunctions {
    var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Both overloads and logScreenEvent end here, so the dev and test filter covers them all.
     */
    fun logEvent(eventName: String, arguments: Bundle?) {
        if (isDevBuild() || inTestMode()) return
        firebaseAnalytics?.logEvent(eventName, arguments)
    }

    fun logEvent(eventName: String) {
        logEvent(eventName, null)
    }

    fun logScreenEvent(screenName: String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        firebaseAnalytics?.setAnalyticsCollectionEnabled(enabled)
    }

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
    }

    companion object {
        /**
         * The field is mutable and the class is open, so the shared object can be replaced, for
         * example by a subclass.
         */
        @JvmField
        var instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance() = instance
    }
}
