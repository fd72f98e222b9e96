/*
 * Application subclass that, at startup, stores the package's version name, version code and a
 * formatted version string in companion properties, then sets up Firebase Analytics, the current
 * UserService context and the logger. initVersion runs first, so versionString is set before the
 * later steps in onCreate run.
 */
package com.garbelia.connect

import androidx.multidex.MultiDexApplication

import com.garbelia.connect.framework.Logger
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.service.UserService
import com.google.firebase.analytics.FirebaseAnalytics

import android.content.pm.PackageInfo
import android.content.pm.PackageManager

public class GarbeliaConnectApplication : MultiDexApplication() {

    companion object {

        val version: String
            get() {
                return _version
            }

        private var _version = ""

        val buildNumber: Int
            get() {
                return _buildNumber
            }

        private var _buildNumber = 0

        private var _versionString: String = ""

        val versionString: String
            get() {
                return _versionString
            }
    }

    override fun onCreate() {
        super.onCreate()
        this.initVersion()
        FirebaseFunctions.instance.firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
        UserService.instance.setContext(applicationContext)
        Logger.getInstance().initialize()
    }

    private fun initVersion() {
        val pm = packageManager
        var pinfo: PackageInfo?
        try {
            pinfo = pm.getPackageInfo(packageName, 0)
            _version = pinfo!!.versionName
            _buildNumber = pinfo.versionCode
            // The app_version resource is filled with the name and the code, for example "2.1" and
            // "45".
            _versionString = getString(R.string.app_version, _version, _buildNumber.toString())
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // Without package info, version stays empty and buildNumber stays 0; only the string
            // gets a fallback.
            _versionString = getString(R.string.unknown_app_version)
        }

    }
}
