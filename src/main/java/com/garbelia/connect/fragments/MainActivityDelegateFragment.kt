/*
 * A base fragment that passes activity-level UI requests on to its host activity. onAttach stores
 * the host context as a MainActivityDelegate, and onDetach clears it. Between those two calls,
 * each interface method forwards to the activity. While detached, those methods do nothing or
 * return false or null. The wait-dialog helpers instead treat the stored delegate as a
 * FragmentActivity, and the toast helpers use the fragment's own context.
 */
package com.garbelia.connect.fragments

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.garbelia.connect.MainActivityDelegate
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyViewModel
import com.garbelia.connect.presentation.GarbeliaToast
import com.garbelia.connect.presentation.WaitDialogShow

/**
 * The fragment implements MainActivityDelegate itself, so code holding a fragment can make the
 * same calls it would make on the activity, and subclasses inherit every forwarder.
 */
open class MainActivityDelegateFragment : Fragment(), MainActivityDelegate {
    /**
     * Holds the host from onAttach until onDetach and is null at other times, which is why every
     * forwarding method checks it before calling through.
     */
    protected var activityDelegate: MainActivityDelegate? = null
    public override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast fails when the host does not implement the interface; the rethrow keeps the
            // ClassCastException type but adds the offending context to the message.
            this.activityDelegate = context as MainActivityDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement MainActivityDelegate")
        }
    }

    public override fun onDetach() {
        super.onDetach()
        // Dropping the reference means a detached fragment no longer reaches the activity, and
        // later forwarding calls become no-ops.
        this.activityDelegate = null
    }

    /**
     * This and the similar forwarders below pass their arguments through unchanged and return
     * without effect while the delegate is null.
     */
    override fun setActionBarTitle(title: String?) {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.setActionBarTitle(title)
        }
    }

    override fun showActionBarTitle(title: String?) {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.showActionBarTitle(title)
        }
    }

    override fun showTabController(show: Boolean) {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.showTabController(show)
        }
    }

    override fun clearOverflowIcon() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.clearOverflowIcon()
        }
    }

    override fun enableDrawerMenu() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.enableDrawerMenu()
        }
    }

    override fun disableDrawerMenu() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.disableDrawerMenu()
        }
    }

    override fun isActive(): Boolean {
        // Returns false while detached, otherwise whatever the activity reports.
        return this.activityDelegate != null && this.activityDelegate!!.isActive()
    }

    override fun isDrawerMenuOpen(): Boolean {
        return this.activityDelegate != null && this.activityDelegate!!.isDrawerMenuOpen()
    }

    override fun gotoGarbeliaHomeScreen() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.gotoGarbeliaHomeScreen()
        }
    }

    /**
     * This is not an override. It calls the one-argument version on the delegate and returns Unit
     * when the call was forwarded or null when detached, so a caller can use ?: to react to the
     * skipped case.
     */
    fun selectGarbeliaTabById(id: Int): Unit? {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.selectGarbeliaTabById(id)
            return Unit
        }
        return null
    }

    /**
     * startPosition is passed through untyped, so its meaning is left entirely to the activity.
     */
    override fun selectGarbeliaTabById(id: Int, startPosition: Any?) {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.selectGarbeliaTabById(id, startPosition)
        }
    }

    override fun setInfoOverflowIcon() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.setInfoOverflowIcon()
        }
    }

    /**
     * Reads as false while detached, and writes made then are dropped by the safe call.
     */
    override var showHealthNumbers: Boolean
        get() = this.activityDelegate != null && this.activityDelegate!!.showHealthNumbers
        set(value) {
            this.activityDelegate?.showHealthNumbers = value
        }

    override fun onClickById(id: Int) {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.onClickById(id)
        }
    }

    override fun startConnectionProcess(deviceType: GarbeliaDataModel.GarbeliaDeviceType?) {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.startConnectionProcess(deviceType)
        }
    }

    override fun showActionBarLogo() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.showActionBarLogo()
        }
    }

    override fun showContentInFullScreen() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.showContentInFullScreen()
        }
    }

    override fun startOnboardingSurvey(startPoint: OnboardingSurveyViewModel.StartPoint) {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.startOnboardingSurvey(startPoint)
        }
    }

    override fun onboardingSurveyComplete() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.onboardingSurveyComplete()
        }
    }

    override fun showUnitDashboard(device: GarbeliaDevice, showNewDashboard: Boolean) {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.showUnitDashboard(device, showNewDashboard)
        }
    }

    override fun showGBETabs() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.showGBETabs()
        }
    }

    override fun showGBXTabs() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.showGBXTabs()
        }
    }

    override fun showEvolifeTabs() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.showEvolifeTabs()
        }
    }

    override fun showPurifierTabs() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.showPurifierTabs()
        }
    }

    override fun onLogout() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.onLogout()
        }
    }

    override fun setDefaultActionBarBackground() {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.setDefaultActionBarBackground()
        }
    }

    override fun setActionBarBackground(colorId: Int) {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.setActionBarBackground(colorId)
        }
    }

    override fun setCriticalErrorLockout(criticalError: Boolean) {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.setCriticalErrorLockout(criticalError)
        }
    }

    override fun pushFragment(frag: Fragment) {
        if (this.activityDelegate != null) {
            this.activityDelegate!!.pushFragment(frag)
        }
    }

    override fun getVisibleFragment(): Fragment? {
        // Yields null in two cases, when detached and when the activity itself has no visible
        // fragment, so callers cannot tell these apart.
        return if (this.activityDelegate != null) this.activityDelegate!!.getVisibleFragment() else null
    }

    /**
     * Unlike the forwarders, the three showWaitDialog overloads require an attached delegate that
     * is also a FragmentActivity, since they cast it directly before opening the dialog.
     */
    open fun showWaitDialog(messageId: Int) {
        WaitDialogShow(this.activityDelegate as FragmentActivity, messageId)
    }

    open fun showWaitDialog(titleId: Int, messageId: Int) {
        WaitDialogShow(this.activityDelegate as FragmentActivity, titleId, messageId)
    }

    open fun showWaitDialog(title: String, message: String) {
        WaitDialogShow(this.activityDelegate as FragmentActivity, title, message)
    }

    protected fun showToast(messageId: Int) {
        // The toast is skipped when the fragment has no context, for example after detaching.
        getContext()?.let { GarbeliaToast.show(it, messageId) }
    }

    protected fun showToast(message: String) {
        // This overload passes getContext() straight through, so what happens with a null context
        // depends on GarbeliaToast.show.
        GarbeliaToast.show(getContext(), message)
    }

    // Screen size class is large or extra large
    protected val isTablet: Boolean
        get() = (getResources().getConfiguration().screenLayout and 15) >= 3
}
