/*
 * Callbacks through which other screens ask the main activity to change its drawer, action bar,
 * tabs and content, push fragments, open a device dashboard, start connection or the onboarding
 * survey, and react to logout.
 */
package com.garbelia.connect

import androidx.fragment.app.Fragment

import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyViewModel

interface MainActivityDelegate {

    fun disableDrawerMenu()

    fun enableDrawerMenu()

    fun setActionBarBackground(colorId: Int)

    fun setActionBarTitle(title: String?)

    fun isDrawerMenuOpen(): Boolean

    fun setDefaultActionBarBackground()

    fun setCriticalErrorLockout(criticalError: Boolean)

    fun gotoGarbeliaHomeScreen()

    fun onClickById(id: Int)

    fun onLogout()

    fun isActive(): Boolean

    /**
     * Callers may omit startPosition, which is then null.
     */
    fun selectGarbeliaTabById(id: Int, startPosition: Any? = null)

    fun setInfoOverflowIcon()

    fun clearOverflowIcon()

    fun showPurifierTabs()

    fun showGBETabs()

    fun showGBXTabs()

    fun showEvolifeTabs()

    fun showTabController(show: Boolean)

    fun showContentInFullScreen()

    fun pushFragment(frag: Fragment)

    fun showActionBarLogo()

    fun showActionBarTitle(title: String?)

    fun getVisibleFragment(): Fragment?

    var showHealthNumbers: Boolean

    /**
     * showNewDashboard stays false unless a caller passes true.
     */
    fun showUnitDashboard(device: GarbeliaDevice, showNewDashboard: Boolean = false)

    /**
     * deviceType defaults to null, and the survey start point defaults to Default, when callers
     * omit them.
     */
    fun startConnectionProcess(deviceType: GarbeliaDataModel.GarbeliaDeviceType? = null)

    fun startOnboardingSurvey(startPoint: OnboardingSurveyViewModel.StartPoint = OnboardingSurveyViewModel.StartPoint.Default)

    fun onboardingSurveyComplete()
}
