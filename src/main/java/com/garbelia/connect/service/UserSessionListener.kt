package com.garbelia.connect.service

/**
 * Listeners of the UserSessionListener provide implementation of onLogin and
 *    onLogout allowing callers to react to the event session start and
 *    end
 */
interface UserSessionListener {

    /**
     * Callers must keep their own strong reference, or they will not be notified.
     */
    fun onLogin()

    fun onLogout()

}
