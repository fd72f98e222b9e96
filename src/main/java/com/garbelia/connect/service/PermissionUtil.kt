package com.garbelia.connect.service

import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.core.content.ContextCompat

object PermissionUtil {
    /**
     * returns an Exception for the first permission that has not been granted;
     * if all permissions have been granted, null will be returned
     */
    fun checkPermissions(context: Context?, permissions: Array<out String?>): Exception? {

        // Permissions are checked in array order, stopping at the first one not granted. The
        // returned exception's message names only that permission.
        for (permission: String? in permissions) {
            if (ContextCompat.checkSelfPermission(context!!, permission!!) != PERMISSION_GRANTED) {
                // return exception here so we don't have to worry about catching it
                return Exception(permission)
            }
        }

        // Also returned for an empty array.
        return null
    }
}
