/*
 * Hosts the app's single fragment container and the controls around it: a toolbar, a side drawer
 * with a device list and menu buttons, and a row of tabs. On create it sets up the cloud provider
 * and data model and launches the login activity. A successful sign-in result starts device
 * loading, and navigateToStartLocation waits until devices, survey state and app settings are all
 * known before it builds the first screen, once per sign-in. Navigation goes through pushFragment,
 * which replaces the content area and names each back stack entry after the fragment class, and
 * through selectGarbeliaTabById, which empties the stack first. Tab taps are debounced through a
 * shared Handler and the lastTabSelected field, and ViewHolder wires every view listener back into
 * the activity.
 */
package com.garbelia.connect

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.fragments.GarbeliaByPassFragment
import com.garbelia.connect.fragments.GarbeliaDeviceFragment
import com.garbelia.connect.fragments.GarbeliaFilterFragment
import com.garbelia.connect.fragments.GarbeliaFlowFragment
import com.garbelia.connect.fragments.GarbeliaHealthFragment
import com.garbelia.connect.fragments.GarbeliaHealthNumbersFragment
import com.garbelia.connect.fragments.GarbeliaImpactFragment
import com.garbelia.connect.fragments.GarbeliaSaltFragment
import com.garbelia.connect.fragments.adapters.DeviceListAdapter
import com.garbelia.connect.fragments.dashboard.DashboardFragment
import com.garbelia.connect.fragments.device_setup.DeviceSetupContainerFragment
import com.garbelia.connect.fragments.goals.SetGoalContainerFragment
import com.garbelia.connect.fragments.onboarding_survey.SurveyContainerFragment
import com.garbelia.connect.fragments.settings.GarbeliaSettingsAccountFrag
import com.garbelia.connect.fragments.settings.GarbeliaSettingsFragment
import com.garbelia.connect.fragments.unit_dashboard.UnitDashboardFragment
import com.garbelia.connect.fragments.water_insights.WaterInsightsContainerFragment
import com.garbelia.connect.model.AppSettingsModel
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.EngagementNotificationManagerBase
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.goals.GoalsNotificationModel
import com.garbelia.connect.model.onboarding_slideshow.getWelcomeSlideshowAndUpdateSeenState
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyNotificationManager
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyViewModel
import com.garbelia.connect.model.onboarding_survey.Slideshow
import com.garbelia.connect.presentation.WaitDialogClose
import com.garbelia.connect.presentation.WaitDialogShow
import com.garbelia.connect.service.DeviceService
import com.garbelia.connect.service.DeviceServiceListener
import com.garbelia.connect.service.UserService
import com.garbelia.connect.service.UserSessionListener
import com.garbelia.connect.util.ThreadWrapper
import com.garbelia.connect.util.findNavControllerSafely

class MainActivity : AppCompatActivity(),
    ActivityCompat.OnRequestPermissionsResultCallback,
    MainActivityDelegate,
    UserSessionListener {

    /**
     * Picks the image and click action that ViewHolder.setOverflowIcon gives the toolbar's
     * right-hand icon.
     */
    enum class OverFlowIconType {
        Blank,
        Cancel,
        Info
    }

    /**
     * These fields live on the companion, so every MainActivity instance shares them and they
     * outlive activity recreation within the process, unlike the instance fields below.
     */
    companion object {
        private const val REQUEST_WRITE_EXTERNAL_STORAGE = 0
        /**
         * Caps permission prompts: onResume asks at most twice until onDestroy resets the counter,
         * so a user who keeps denying is not prompted on every resume.
         */
        private const val MAX_PERMISSIONS_REQUESTS = 2
        /**
         * Bundle key under which onSaveInstanceState stores handleLoginDialog.
         */
        private const val STATE_LOGIN_SCREEN_UP = "loginScreenUp"
        /**
         * Request codes matched in onActivityResult; showLoginDialog starts LoginActivity with
         * REQ_SIGN_IN.
         */
        const val REQ_SIGN_IN = 2
        const val REQ_CHECK_FINGERPRINT = 3

        /**
         * Set to true only by handleSignedIn and to false by onDestroy; isActive reports it.
         */
        private var activityActive = false
        /**
         * Keeps navigateToStartLocation from queuing a second build while its main-thread task is
         * still pending; the catch in that task clears it so a failed attempt can be retried.
         */
        private var initializingUI = false
        private var writeExternalStoragePermissionRequests = 0
    }

    /**
     * Registers itself with DeviceService when constructed. When the device list first loads it
     * runs navigateToStartLocation and unregisters.
     */
    private inner class WaitForDevicesListener() : DeviceServiceListener {
        init {
            DeviceService.instance.addDeviceListListener(this)
        }

        fun finish() {
            navigateToStartLocation()
            DeviceService.instance.removeDeviceListListener(this)
            // Clears the field only when it still points at this listener, so a newer listener
            // created by a later sign-in is left in place.
            if (waitForDevicesListener === this) waitForDevicesListener = null
        }

        override fun onDevicesLoaded() {
            finish()
        }

        /**
         * Only the initial load matters here; list and device changes are ignored.
         */
        override fun onDeviceListChanged() {
        }

        override fun onDeviceChanged(dsn: String) {
        }
    }

    /**
     * True while a LoginActivity launched by showLoginDialog is outstanding; it is saved across
     * recreation so the restored activity does not start a second one.
     */
    private var handleLoginDialog = false
    private var waitForDevicesListener: WaitForDevicesListener? = null
    /**
     * Chooses between GarbeliaHealthNumbersFragment and GarbeliaHealthFragment when the health tab
     * is selected; showLoginDialog and the Info overflow icon reset it to false.
     */
    override var showHealthNumbers = false
    /**
     * Set once the first screen has been built after sign-in; onLogout clears it so the next
     * sign-in builds the screen again.
     */
    private var haveInitializedUI = false
    private var viewHolder: MainActivity.ViewHolder? = null
    private var onboardingSurveyNotificationManager: OnboardingSurveyNotificationManager? = null
    private var goalsNotifications: GoalsNotificationModel? = null
    private val threadWrapper = ThreadWrapper()
    private val debounceHandler = Handler()
    /**
     * Tab id waiting for the debounced runnable. 0 is not a tab id, so it falls through to the
     * dashboard branch of selectGarbeliaTabById.
     */
    private var lastTabSelected: Int = 0
    /**
     * Reads lastTabSelected when it runs, not when it is posted, so only the last tap inside the
     * delay window is acted on.
     */
    private val runnableCode = Runnable { selectGarbeliaTabById(lastTabSelected) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Built right after setContentView because its init looks up views in that layout and
        // installs the toolbar as the support action bar.
        viewHolder = ViewHolder(this.window.decorView, this)

        // A non-null bundle means the activity is being recreated; restoring the flag keeps a
        // login that is already in progress from being launched again below.
        if (savedInstanceState != null) {
            handleLoginDialog = savedInstanceState.getBoolean(STATE_LOGIN_SCREEN_UP)
        }

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setTheme(R.style.AppTheme)

        onboardingSurveyNotificationManager = OnboardingSurveyNotificationManager(this, WorkManager.getInstance(this))
        goalsNotifications = GoalsNotificationModel(this)

        // The cloud provider, data model and configuration are set up before login is launched,
        // because the sign-in handling and start-screen logic below read from the data model.
        CloudProviderUtil.instance.initProvider(applicationContext)
        GarbeliaDataModel.instance.init(applicationContext)
        val garbeliaConfig = GarbeliaDataModel.instance.garbeliaConfig
        garbeliaConfig.initializeConfiguration()

        if (!handleLoginDialog) {
            showLoginDialog(false)
        }

    }

    /**
     * Persisting the flag is what lets onCreate tell a recreated activity with a pending login
     * apart from a fresh start.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_LOGIN_SCREEN_UP, handleLoginDialog)
        super.onSaveInstanceState(outState)
    }

    /**
     * Unregisters a pending device listener, since it is an inner object holding this activity,
     * and resets the shared counters so the next instance starts inactive and with fresh
     * permission attempts.
     */
    override fun onDestroy() {
        waitForDevicesListener?.let { DeviceService.instance.removeDeviceListListener(it) }
        waitForDevicesListener = null
        CloudProviderUtil.instance.onPause()
        writeExternalStoragePermissionRequests = 0
        activityActive = false
        GarbeliaDataModel.instance.clearGarbeliaDevices()
        super.onDestroy()
    }

    /**
     * Detaches the session listener that onResume attaches and closes any wait dialog left open by
     * handleSignedIn.
     */
    override fun onPause() {
        super.onPause()
        WaitDialogClose()
        CloudProviderUtil.instance.onPause()
        UserService.instance.removeUserSessionListener(this)

    }

    override fun onResume() {
        super.onResume()
        // With the permission missing, the counter allows two prompts: the first and second
        // resumes ask, a third resume does not, until onDestroy sets the counter back to 0.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (writeExternalStoragePermissionRequests < MAX_PERMISSIONS_REQUESTS) {
                writeExternalStoragePermissionRequests++
                requestStoragePermissions()
            }
        }

        CloudProviderUtil.instance.onResume()
        UserService.instance.addUserSessionListener(this)
        checkLoginAndConnectivity()

    }

    /**
     * Back handling depends on the back stack entry names, which pushFragment sets to fragment
     * class simple names; renaming those classes changes which branch runs.
     */
    override fun onBackPressed() {
        val bsCount = supportFragmentManager.backStackEntryCount

        // An open drawer consumes the press before any back stack handling.
        if (viewHolder?.isDrawerOpen() == true) {
            viewHolder?.drawerLayout?.closeDrawers()
            return
        }

        // if there are two backstack items, handle that here
        if (bsCount == 2) {
            // With two entries present, index 1 is the top entry, the one above the root screen.
            val entry = supportFragmentManager.getBackStackEntryAt(1)
            if (entry.name != null) {
                // In settings with a subview open, the press returns to the account info view
                // instead of popping the settings screen.
                if (entry.name == "GarbeliaSettingsFragment" && GarbeliaSettingsAccountFrag.is_showingSubview()) {
                    GarbeliaSettingsAccountFrag.showAccountInfoView(this@MainActivity, getString(
                        R.string.settings_title))
                    return
                } else if (entry.name == "DeviceSetupContainerFragment") {
                    val fragment = getVisibleFragment()
                    // Device setup keeps its own navigation graph; while that graph has a
                    // destination to pop, the press stays inside setup. The !! requires some
                    // fragment to be visible at this point.
                    val navController = findNavControllerSafely(fragment!!)

                    if (navController?.popBackStack() == true) {
                        return
                    }
                }
            }

            // if user only has one item on stack, exit.
        } else if (bsCount == 1) {
            // With one entry, that entry is the root screen pushed by selectGarbeliaTabById or
            // showUnitDashboard. The dashboard branch has no return, so super.onBackPressed also
            // runs after finish.
            val entry = supportFragmentManager.getBackStackEntryAt(0)
            if (entry.name != null) {
                if (entry.name == "DashboardFragment") {
                    // exit app, return to OS
                    finish()
                } else {
                    // return fragment to dashboard.
                    gotoGarbeliaHomeScreen()
                    return
                }
            }
        }

        // else handle base OS behavior
        super.onBackPressed()
    }

    override fun getVisibleFragment(): Fragment? {

        val fragments = supportFragmentManager.fragments
        for (frag in fragments) {
            if (frag != null && frag.isVisible) {
                return frag
            }
        }

        return null
    }

    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)

        // For a sign-in result the flag is cleared whatever the outcome. RESULT_OK continues into
        // handleSignedIn and RESULT_FIRST_USER closes the activity; any other code does nothing
        // more here, and the next onResume then calls navigateToStartLocation because the flag is
        // false.
        when (reqCode) {
            REQ_SIGN_IN -> {
                handleLoginDialog = false
                if (resultCode == Activity.RESULT_OK) {
                    handleSignedIn()
                } else if (resultCode == Activity.RESULT_FIRST_USER) {
                    finish()
                }
            }
            // Relaunches login with cached sign-in allowed; showLoginDialog returns early if a
            // login is still flagged as pending.
            REQ_CHECK_FINGERPRINT -> {
                showLoginDialog(false)
            }
        }


    }

    override fun showTabController(show: Boolean) {
        viewHolder?.tabController?.visibility = if (show) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun showActionBarLogo() {
        viewHolder?.showHamburgerIcon()
        viewHolder?.showLogo()
        viewHolder?.setOverflowIcon(OverFlowIconType.Blank)
    }

    /**
     * A null title falls back to the current device's name, or to an empty string when no device
     * is selected.
     */
    override fun setActionBarTitle(title: String?) {
        viewHolder?.also {
            var newTitle = title
            if (title == null) {
                val device = GarbeliaDataModel.instance.currentDevice
                newTitle = device?.name ?: ""
            }

            it.showTitle(newTitle)
        }
    }

    /**
     * Switches the left icon to the back arrow, which ViewHolder wires to onBackPressed, then sets
     * the title.
     */
    override fun showActionBarTitle(title: String?) {
        viewHolder?.showBackArrow()
        setActionBarTitle(title)
    }

    /**
     * Only the salt and bypass tabs are disabled; the other tabs stay clickable during a critical
     * error.
     */
    override fun setCriticalErrorLockout(criticalError: Boolean) {
        viewHolder?.saltTab?.isEnabled = !criticalError
        viewHolder?.bypassTab?.isEnabled = !criticalError
    }

    override fun setInfoOverflowIcon() {
        viewHolder?.setOverflowIcon(OverFlowIconType.Info)
    }

    override fun clearOverflowIcon() {
        viewHolder?.setOverflowIcon(OverFlowIconType.Blank)
    }

    override fun disableDrawerMenu() {
        viewHolder?.enableDrawerMenu(false)
    }

    override fun enableDrawerMenu() {
        viewHolder?.enableDrawerMenu(true)
    }

    /**
     * Reads the companion flag, so it reflects sign-in state shared across instances rather than
     * this instance's own lifecycle.
     */
    override fun isActive(): Boolean {
        return activityActive
    }

    /**
     * Builds the first screen once per sign-in. Three sources must all be ready: the device list,
     * the survey-taken state and app settings. handleSignedIn arranges a call as each of them
     * arrives, and only the call that finds all three known, with no UI built or being built, does
     * the work.
     */
    private fun navigateToStartLocation() {
        val hasFetchedDevices = GarbeliaDataModel.instance.hasFetchedDevices
        val surveyTaken = OnboardingSurveyModel.instance.isSurveyTakenKnown()
        val settingsKnown = AppSettingsModel.instance.isAppSettingsDataKnown

        if (hasFetchedDevices &&
            surveyTaken &&
            settingsKnown &&
            !haveInitializedUI &&
            !initializingUI
        ) {
            initializingUI = true

            // Runs on the main thread because it commits fragment transactions and removes
            // LiveData observers.
            threadWrapper.startTaskOnMainThread {
                try {
                    // Once building starts, the survey and settings observers added in
                    // handleSignedIn are no longer needed; further updates would only re-enter
                    // this method.
                    OnboardingSurveyModel.instance.data.removeObservers(this)
                    AppSettingsModel.instance.data.removeObservers(this)

                    // The shortcut comes from the launch intent. The extra is removed before it is
                    // handled so a later run, for example after logout and a new sign-in, does not
                    // repeat it.
                    val shortcut = intent.getStringExtra("Shortcut")
                    // Shortcuts are honoured only once the welcome slideshow has been seen; a
                    // first-time user gets the slideshow, and the extra stays on the intent.
                    if (OnboardingSurveyModel.instance.data.value?.slideshowsSeen?.contains(
                            Slideshow.Welcome
                        ) == true
                    ) {
                        if (shortcut != null) {
                            intent.removeExtra("Shortcut")
                            // Each notification case marks its notification acknowledged, opens
                            // the dashboard and then pushes its target on top, so back returns to
                            // the dashboard. SetGoalContainerFragment gets true for the drinking
                            // water cases and false for the working water ones. Unknown values are
                            // dropped without pushing any fragment.
                            when (shortcut) {
                                "OnboardingSurveyNotification", "take_onboarding_survey" -> {
                                    EngagementNotificationManagerBase.setNotificationStatus(
                                        this,
                                        "OnboardingSurveyNotification",
                                        EngagementNotificationManagerBase.NotificationStatus.ACKNOWLEDGED
                                    )
                                    gotoGarbeliaHomeScreen();
                                    startOnboardingSurvey(OnboardingSurveyViewModel.StartPoint.Default);
                                }
                                "CheckDrinkingWaterGoalsNotification" -> {
                                    // The check cases only open the dashboard at a given widget
                                    // and leave every notification status unchanged.
                                    gotoGarbeliaHomeScreen(DashboardFragment.StartPosition.DRINKING_WATER_WIDGET)
                                }
                                "DrinkingWaterGoalNotification" -> {
                                    EngagementNotificationManagerBase.setNotificationStatus(
                                        this,
                                        "DrinkingWaterGoalNotification",
                                        EngagementNotificationManagerBase.NotificationStatus.ACKNOWLEDGED
                                    )
                                    gotoGarbeliaHomeScreen()
                                    pushFragment(SetGoalContainerFragment(true))
                                }
                                "CheckWorkingWaterGoalsNotification" -> {
                                    gotoGarbeliaHomeScreen(DashboardFragment.StartPosition.WORKING_WATER_WIDGET)
                                }
                                "WorkingWaterGoalNotification" -> {
                                    EngagementNotificationManagerBase.setNotificationStatus(
                                        this,
                                        "WorkingWaterGoalNotification",
                                        EngagementNotificationManagerBase.NotificationStatus.ACKNOWLEDGED
                                    )
                                    gotoGarbeliaHomeScreen()
                                    pushFragment(SetGoalContainerFragment(false))
                                }

                                "set_drinking_water_goal" -> {
                                    // set_drinking_water_goal acknowledges the same notification
                                    // as DrinkingWaterGoalNotification and then opens the same
                                    // screens; set_working_water_goal below mirrors the working
                                    // water case in the same way.
                                    EngagementNotificationManagerBase.setNotificationStatus(
                                        this,
                                        "DrinkingWaterGoalNotification",
                                        EngagementNotificationManagerBase.NotificationStatus.ACKNOWLEDGED
                                    )
                                    gotoGarbeliaHomeScreen()
                                    pushFragment(SetGoalContainerFragment(true))
                                }
                                "set_working_water_goal" -> {
                                    EngagementNotificationManagerBase.setNotificationStatus(
                                        this,
                                        "WorkingWaterGoalNotification",
                                        EngagementNotificationManagerBase.NotificationStatus.ACKNOWLEDGED
                                    )
                                    gotoGarbeliaHomeScreen()
                                    pushFragment(SetGoalContainerFragment(false))
                                }
                                else -> {
                                }
                            }
                        } else {
                            gotoGarbeliaHomeScreen()
                        }
                    } else {
                        // First run: the survey reminder is scheduled, then the dashboard is
                        // pushed with the welcome slideshow on top of it.
                        onboardingSurveyNotificationManager!!.scheduleNotification()

                        gotoGarbeliaHomeScreen()
                        startWelcomeSlideshow()
                    }

                    // Both flags change only after every transaction above was committed without
                    // throwing.
                    haveInitializedUI = true
                    initializingUI = false
                    WaitDialogClose()
                } catch (ex: IllegalStateException) {
                    // An IllegalStateException, such as from committing after state was saved,
                    // leaves haveInitializedUI false and clears initializingUI, so the next call
                    // from onResume or an observer tries again.
                    initializingUI = false
                }
            }

        }
    }

    override fun isDrawerMenuOpen(): Boolean {
        return viewHolder?.isDrawerOpen() ?: false
    }

    override fun gotoGarbeliaHomeScreen() {
        gotoGarbeliaHomeScreen(null)
    }

    /**
     * Resets the pending tab id to 0 so the next tab tap is never treated as a repeat, then
     * selects id 0, which lands in the dashboard branch.
     */
    private fun gotoGarbeliaHomeScreen(startPosition: DashboardFragment.StartPosition?) {
        lastTabSelected = 0
        selectGarbeliaTabById(0, startPosition)
    }

    private fun saveUsageDataOn(di: DialogInterface, i: Int) {
        AppSettingsModel.instance.saveUsageDataPreference(true,
            {
            },
            {
            })
    }

    private fun saveUsageDataOff(di: DialogInterface, i: Int) {
        AppSettingsModel.instance.saveUsageDataPreference(false,
            {
            },
            {
            })
    }

    private fun selectGarbeliaTabById(id: Int) {
        selectGarbeliaTabById(id, null)
    }

    /**
     * Every tab switch empties the back stack first, so the new fragment becomes the single root
     * entry and back from it reaches the one-entry case of onBackPressed. The else branch expects
     * startPosition to be null or a DashboardFragment.StartPosition; any other type fails the
     * cast.
     */
    override fun selectGarbeliaTabById(
        id: Int,
        startPosition: Any?
    ) {
        popBackstackToRoot()
        viewHolder?.unselectTabs()

        when (id) {
            R.id.bypassTab -> {
                viewHolder?.bypassTab?.isSelected = true
                pushFragment(GarbeliaByPassFragment.newInstance())
            }
            R.id.filterTab -> {
                viewHolder?.filterTab?.isSelected = true
                pushFragment(GarbeliaFilterFragment.newInstance(startPosition))
            }
            R.id.flowTab -> {
                viewHolder?.flowTab?.isSelected = true
                pushFragment(GarbeliaFlowFragment.newInstance(startPosition))
            }
            R.id.healthTab -> {
                viewHolder?.healthTab?.isSelected = true
                // The health tab shows the numbers view only while showHealthNumbers is true.
                if (showHealthNumbers) {
                    pushFragment(GarbeliaHealthNumbersFragment())
                } else {
                    pushFragment(GarbeliaHealthFragment.newInstance())
                }
            }
            R.id.impactTab -> {
                viewHolder?.impactTab?.isSelected = true
                pushFragment(GarbeliaImpactFragment.newInstance())
            }
            R.id.saltTab -> {
                viewHolder?.saltTab?.isSelected = true
                pushFragment(GarbeliaSaltFragment.newInstance())
            }
            R.id.unitTab -> {
                viewHolder?.unitTab?.isSelected = true
                pushFragment(GarbeliaDeviceFragment.newInstance())
            }
            else -> {
                pushFragment(DashboardFragment(startPosition as DashboardFragment.StartPosition?))
            }
        }
    }

    override fun showGBETabs() {
        viewHolder?.setTabVisibility(true)
    }

    override fun showGBXTabs() {
        // With no current GBX device, the unit is treated as not filter-only and the salt tab
        // stays visible.
        val gbxDevice = GarbeliaDataModel.instance.currentGBXDevice
        viewHolder?.setGbxTabs(gbxDevice?.isFilterOnly ?: false)
    }

    override fun showEvolifeTabs() {
        viewHolder?.setEvolifeTabs()
    }

    override fun showPurifierTabs() {
        viewHolder?.setTabVisibility(false)
    }

    /**
     * Public entry into the same debounce used by tab taps, but without the repeat check, so
     * selecting the current tab again rebuilds it. Example: calls with filterTab and then flowTab
     * 80 ms apart cancel the first post, and only flowTab is selected, 125 ms after the second
     * call.
     */
    override fun onClickById(id: Int) {
        if(isDrawerMenuOpen()) {
            return
        }
        lastTabSelected = id
        debounceHandler.removeCallbacks(runnableCode)
        debounceHandler.postDelayed(runnableCode, 125)
    }

    override fun setDefaultActionBarBackground() {
        viewHolder?.setDefaultActionBarBackground()
    }

    override fun setActionBarBackground(colorId: Int) {
        viewHolder?.setActionBarBackground(colorId)
    }


    /**
     * Hides both the toolbar and the tabs; a later setActionBarBackground makes the toolbar
     * visible again, but the tabs need showTabController(true).
     */
    override fun showContentInFullScreen() {
        val toolbar = findViewById<View>(R.id.tbGarbeliaBar)
        toolbar.visibility = View.GONE
        showTabController(false)
    }

    /**
     * Pops inclusively back to the first entry, leaving the back stack empty. Popping immediately
     * after state has been saved throws IllegalStateException, which is swallowed so callers such
     * as showLoginDialog carry on.
     */
    private fun popBackstackToRoot() {
        try {
            if (supportFragmentManager.backStackEntryCount > 0) {
                val initalBackStackEntry = supportFragmentManager.getBackStackEntryAt(0)

                supportFragmentManager
                    .popBackStackImmediate(
                        initalBackStackEntry.id,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                    )
            }
        } catch (ex: IllegalStateException) {

        }
    }

    /**
     * Clearing haveInitializedUI lets the next sign-in rebuild the start screen; passing true
     * starts LoginActivity with cached sign-in disabled.
     */
    override fun onLogout() {
        haveInitializedUI = false
        goalsNotifications!!.onLogout()

        showLoginDialog(true)
    }

    override fun onLogin() {
    }

    /**
     * Returns at once while a login is pending, so only one LoginActivity is started from here
     * until onActivityResult clears the flag. Device data and the back stack are cleared first so
     * no signed-in screens remain beneath the login.
     */
    private fun showLoginDialog(disableCacheSignIn: Boolean) {
        if (handleLoginDialog) {
            return
        }

        GarbeliaDataModel.instance.clearGarbeliaDevices()
        showHealthNumbers = false

        val loginIntent = Intent(this, LoginActivity::class.java)

        // flag that we're going to handle this dialog.
        handleLoginDialog = true

        // clear the back stack before showing login
        popBackstackToRoot()
        loginIntent.putExtra("disable_cached_signin", disableCacheSignIn)
        startActivityForResult(loginIntent, REQ_SIGN_IN)

    }

    /**
     * Replaces rather than adds, so only one content fragment is attached to the content area at a
     * time. The back stack name is the class simple name, which onBackPressed matches against.
     */
    override fun pushFragment(frag: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.abc_fade_out)
        transaction.replace(R.id.flContentArea, frag).addToBackStack(frag.javaClass.simpleName).commit()
    }

    /**
     * Runs for a successful sign-in result. It shows the wait dialog that navigateToStartLocation
     * later closes, then arranges for navigateToStartLocation to run when devices, survey data or
     * settings arrive.
     */
    private fun handleSignedIn() {
        PushProvider.start()
        activityActive = true

        WaitDialogShow(this, R.string.please_wait, R.string.look_for_garbelia_device)
            if (!GarbeliaDataModel.instance.hasFetchedDevices) {
                // The listener registers itself when constructed and unregisters once devices
                // load; any earlier one is removed first, and onDestroy removes a pending one.
                waitForDevicesListener?.let { DeviceService.instance.removeDeviceListListener(it) }
                waitForDevicesListener = WaitForDevicesListener()
            } else {
                navigateToStartLocation()
            }
        // These observers are tied to this activity's lifecycle and cover survey and settings data
        // arriving after the devices; navigateToStartLocation removes them once it starts
        // building.
        OnboardingSurveyModel.instance.data.observe(this) {
            navigateToStartLocation()
        }
        AppSettingsModel.instance.data.observe(this) {
            navigateToStartLocation()
        }
    }

    private fun requestStoragePermissions() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            REQUEST_WRITE_EXTERNAL_STORAGE)
    }

    /**
     * While a login is pending, showLoginDialog returns straight away, so no second LoginActivity
     * is launched. Otherwise each resume retries navigateToStartLocation until the UI has been
     * built.
     */
    private fun checkLoginAndConnectivity() {
        // if the login is already being handled, then show it.
        if (handleLoginDialog) {
            showLoginDialog(false)
        } else if (!haveInitializedUI) { // make sure login dialog is not queued up
            navigateToStartLocation()
        }// if have initalized - we should already be showing a valid view
    }

    private fun startWelcomeSlideshow() {
        pushFragment(getWelcomeSlideshowAndUpdateSeenState())
    }

    override fun startConnectionProcess(deviceType: GarbeliaDataModel.GarbeliaDeviceType?) {
        showTabController(false)
        pushFragment(DeviceSetupContainerFragment.newInstance(deviceType))
    }

    /**
     * Cancels the pending survey reminder, since the survey is now being opened, before pushing
     * it.
     */
    override fun startOnboardingSurvey(startPoint: OnboardingSurveyViewModel.StartPoint) {
        onboardingSurveyNotificationManager?.cancelNotification()
        pushFragment(SurveyContainerFragment(startPoint))
    }

    /**
     * Pops only the survey entry, returning to the entry beneath it.
     */
    override fun onboardingSurveyComplete() {
        supportFragmentManager.popBackStackImmediate()
    }

    /**
     * The new dashboard replaces the whole stack with a UnitDashboardFragment. The older path
     * picks the tab set and first tab by device type; for device types not listed, only the
     * current device changes and nothing is pushed. The drawer is closed in both cases.
     */
    override fun showUnitDashboard(device: GarbeliaDevice, showNewDashboard: Boolean) {
        GarbeliaDataModel.instance.currentDevice = device
        if (showNewDashboard) {
            popBackstackToRoot()
            pushFragment(UnitDashboardFragment.newInstance(device))
        } else {
            when (GarbeliaDataModel.instance.currentDevice?.deviceType) {
                GarbeliaDataModel.GarbeliaDeviceType.ClearLink, GarbeliaDataModel.GarbeliaDeviceType.Aquasential -> {
                    showPurifierTabs()
                    selectGarbeliaTabById(R.id.filterTab)
                }
                GarbeliaDataModel.GarbeliaDeviceType.HEConnect -> {
                    showGBETabs()
                    selectGarbeliaTabById(R.id.flowTab)
                }
                GarbeliaDataModel.GarbeliaDeviceType.SmartHE -> {
                    showGBXTabs()
                    selectGarbeliaTabById(R.id.flowTab)
                }
                GarbeliaDataModel.GarbeliaDeviceType.Evolife, GarbeliaDataModel.GarbeliaDeviceType.Avenew -> {
                    showEvolifeTabs()
                    selectGarbeliaTabById(R.id.flowTab)
                }
                else -> {}
            }
        }

        viewHolder?.drawerLayout?.closeDrawers();
    }


    /**
     * Looks up every view once and wires its listeners. As an inner class it calls straight into
     * the activity for navigation, the debounce state and the drawer check. Toolbar and drawer
     * views are nullable, so the helpers below skip work when the layout lacks them.
     */
    inner class ViewHolder(view: View, activity: MainActivity) {
        val toolBar: Toolbar = view.findViewById<Toolbar>(R.id.tbGarbeliaBar)
        val actionBarHamburgerIcon: ImageView?
        val actionBarBackIcon: ImageView?
        val actionBarLogo: ImageView?
        val actionBarOverflowIcon: ImageView?
        val actionBarTitle: TextView?
        val drawerLayout: DrawerLayout?
        val deviceListView: RecyclerView
        val tabController: LinearLayout
        val flowTab: ConstraintLayout
        val filterTab: ConstraintLayout
        val bypassTab: ConstraintLayout
        val healthTab: ConstraintLayout
        val saltTab: ConstraintLayout
        val impactTab: ConstraintLayout
        val unitTab: ConstraintLayout

        val cancelButton: AppCompatImageButton
        val addGarbeliaUnitButton: Button
        val waterInsightsButton: Button
        val accountSettingsButton: Button
        val supportButton: Button

        /**
         * tabs holds all seven tabs; softenerTabs and purifierTabs split six of them, and unitTab
         * is in neither, so setTabVisibility never hides it.
         */
        val tabs: Array<ConstraintLayout>
        val softenerTabs: Array<ConstraintLayout>
        val purifierTabs: Array<ConstraintLayout>

        fun isDrawerOpen(): Boolean {
            return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)
        }

        init {
            actionBarHamburgerIcon = view.findViewById<ImageView>(R.id.ivHamburgerIcon)
            actionBarBackIcon = view.findViewById<ImageView>(R.id.backIcon)
            actionBarLogo = view.findViewById<ImageView>(R.id.ivActionBarLogo)
            actionBarOverflowIcon = view.findViewById<ImageView>(R.id.ivOverFlowIcon)
            actionBarTitle = view.findViewById<TextView>(R.id.tvActionBarTitle)
            drawerLayout = view.findViewById<DrawerLayout>(R.id.dlGarbeliaControllerDrawer)
            deviceListView = view.findViewById<RecyclerView>(R.id.garbeliaUnitList)
            tabController = view.findViewById<LinearLayout>(R.id.llGarbeliaTabs)
            flowTab = view.findViewById<ConstraintLayout>(R.id.flowTab)
            filterTab = view.findViewById<ConstraintLayout>(R.id.filterTab)
            bypassTab = view.findViewById<ConstraintLayout>(R.id.bypassTab)
            healthTab = view.findViewById<ConstraintLayout>(R.id.healthTab)
            saltTab = view.findViewById<ConstraintLayout>(R.id.saltTab)
            impactTab = view.findViewById<ConstraintLayout>(R.id.impactTab)
            unitTab = view.findViewById<ConstraintLayout>(R.id.unitTab)
            cancelButton = view.findViewById<AppCompatImageButton>(R.id.cancel_button)
            addGarbeliaUnitButton = view.findViewById<Button>(R.id.btnAddGarbeliaUnit)
            waterInsightsButton = view.findViewById(R.id.water_insights_button)
            accountSettingsButton = view.findViewById(R.id.account_settings_button)
            supportButton = view.findViewById(R.id.support_button)

            tabs = arrayOf(flowTab, filterTab, bypassTab, healthTab, saltTab, impactTab, unitTab)
            softenerTabs = arrayOf(flowTab, bypassTab, saltTab)
            purifierTabs = arrayOf(filterTab, healthTab, impactTab)

            setSupportActionBar(toolBar)

            // Logs a HamburgerMenu screen event when the drawer opens and refreshes the options
            // menu on open and on close.
            val actionBarToggle = object : ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
                override fun onDrawerOpened(drawView: View) {
                    FirebaseFunctions.instance.logScreenEvent("HamburgerMenu")
                    supportInvalidateOptionsMenu()
                }

                override fun onDrawerStateChanged(newState: Int) {
                    if(isDrawerMenuOpen()) {
                        return
                    }
                    super.onDrawerStateChanged(newState)
                }
                override fun onDrawerClosed(drawView: View) {
                    supportInvalidateOptionsMenu()
                }
            }
            drawerLayout?.addDrawerListener(actionBarToggle)
            actionBarHamburgerIcon?.setOnClickListener {
                if(isDrawerMenuOpen()) {
                    return@setOnClickListener
                }
                if(drawerLayout != null) {
                    if(drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawers()
                    } else {
                        drawerLayout.openDrawer(Gravity.START)
                    }
                }
            }

            actionBarBackIcon?.setOnClickListener { onBackPressed() }

            // The adapter receives each new device list from the data model, through an observer
            // tied to the activity's lifecycle.
            val adapter = DeviceListAdapter(activity)
            GarbeliaDataModel.instance.addDeviceListObserver(activity) { deviceList ->
                adapter.submitList(deviceList)
            }
            deviceListView.layoutManager = LinearLayoutManager(activity)
            deviceListView.adapter = adapter

            // Tab taps are ignored while the drawer is open and go through the same 125 ms
            // debounce as onClickById.
            val onClickListener = View.OnClickListener {
                if(isDrawerMenuOpen()) {
                    return@OnClickListener
                }
                // A tap on the tab already chosen is ignored; gotoGarbeliaHomeScreen resets the id
                // so a later tab tap still counts.
                if(lastTabSelected != it.id) {
                    lastTabSelected = it.id
                    debounceHandler.removeCallbacks(runnableCode)
                    debounceHandler.postDelayed(runnableCode, 125)
                }
            }
            tabs.forEach { it.setOnClickListener(onClickListener) }

            cancelButton.setOnClickListener {
                drawerLayout?.closeDrawers()
            }

            // When device setup is already visible, the tap only closes the drawer, so setup is
            // not stacked twice.
            addGarbeliaUnitButton.setOnClickListener {
                drawerLayout?.closeDrawers()
                if (getVisibleFragment() is DeviceSetupContainerFragment) {
                    return@setOnClickListener
                }
                startConnectionProcess()
            }

            waterInsightsButton.setOnClickListener {
                drawerLayout?.closeDrawers()
                pushFragment(WaterInsightsContainerFragment())
            }

            // Likewise, settings is not pushed again while it is the visible fragment, and the
            // tabs are hidden before it is shown.
            accountSettingsButton.setOnClickListener {
                drawerLayout?.closeDrawers()
                if (getVisibleFragment() is GarbeliaSettingsFragment) {
                    return@setOnClickListener
                }
                showTabController(false)
                pushFragment(GarbeliaSettingsFragment.newInstance())
            }

            // Support opens the settings screen with argument 1 and, unlike account settings,
            // pushes it even when settings is already visible.
            supportButton.setOnClickListener {
                drawerLayout?.closeDrawers()
                showTabController(false)
                pushFragment(GarbeliaSettingsFragment.newInstance(1))
            }

            accountSettingsButton.setText(R.string.account_settings)
        }

        /**
         * Disabling locks the drawer closed so it cannot be swiped open; enabling unlocks it.
         */
        fun enableDrawerMenu(enable: Boolean) {
            drawerLayout?.isEnabled = enable
            drawerLayout?.setDrawerLockMode(if(!enable) {DrawerLayout.LOCK_MODE_LOCKED_CLOSED} else {DrawerLayout.LOCK_MODE_UNLOCKED})
        }

        fun showHamburgerIcon() {
            this.actionBarHamburgerIcon?.visibility = View.VISIBLE
            this.actionBarBackIcon?.visibility = View.GONE
        }

        fun showBackArrow() {
            this.actionBarHamburgerIcon?.visibility = View.GONE
            this.actionBarBackIcon?.visibility = View.VISIBLE
        }

        fun showLogo() {
            this.actionBarTitle?.visibility = View.GONE
            this.actionBarLogo?.visibility = View.VISIBLE
        }

        fun showTitle(title: String) {
            this.actionBarTitle?.visibility = View.VISIBLE
            this.actionBarTitle?.text = title
            this.actionBarLogo?.visibility = View.GONE
        }

        /**
         * Returns early when the layout has no overflow icon. Every branch sets a new click
         * listener or clears it, so an old action never outlives a type change; a null type takes
         * the blank branch.
         */
        fun setOverflowIcon(flowIconType: MainActivity.OverFlowIconType?) {
            if (this.actionBarOverflowIcon == null) {
                return
            }

            when(flowIconType) {
                OverFlowIconType.Info -> {
                    this.actionBarOverflowIcon.setImageResource(R.drawable.cul_icon_info)
                    this.actionBarOverflowIcon.setColorFilter(resources.getColor(R.color.blue_marguerite_light, null))
                    this.actionBarOverflowIcon.setOnClickListener {
                        // Clears showHealthNumbers before the debounced switch, so the health tab
                        // opens its non-numbers fragment.
                        showHealthNumbers = false
                        onClickById(R.id.healthTab)
                    }
                }
                OverFlowIconType.Cancel -> {
                    this.actionBarOverflowIcon.setImageResource(R.drawable.cul_icon_x)
                    this.actionBarOverflowIcon.setOnClickListener { onBackPressed() }
                }
                else -> {
                    this.actionBarOverflowIcon.setImageResource(R.drawable.cul_icon_blank)
                    this.actionBarOverflowIcon.setOnClickListener(null)
                }
            }
        }



        /**
         * true shows flow, bypass and salt and hides filter, health and impact; false does the
         * reverse.
         */
        fun setTabVisibility(isSoftener : Boolean) {
            softenerTabs.forEach { it.visibility = if (isSoftener) View.VISIBLE else View.GONE }
            purifierTabs.forEach { it.visibility = if (isSoftener) View.GONE else View.VISIBLE }
        }

        /**
         * Starts from the softener set, then hides the salt tab for a filter-only unit.
         */
        fun setGbxTabs(isFilterOnly : Boolean) {
            setTabVisibility(true)
            saltTab.visibility = if (isFilterOnly) View.GONE else View.VISIBLE
        }

        fun setEvolifeTabs() {
            setTabVisibility(true)
            bypassTab.visibility = View.GONE
        }

        fun unselectTabs() {
            tabs.forEach { it.isSelected = false }
        }

        fun setDefaultActionBarBackground() {
            // The !! requires the action_bar_background drawable to resolve.
            setActionBarBackground(getDrawable(R.drawable.action_bar_background)!!)
        }

        fun setActionBarBackground(colorId: Int) {
            setActionBarBackground(ColorDrawable(resources.getColor(colorId, null)))
        }

        /**
         * Also makes the toolbar visible, so any background change undoes the toolbar hide done by
         * showContentInFullScreen.
         */
        private fun setActionBarBackground(color: Drawable) {
            toolBar.background = color
            toolBar.visibility = View.VISIBLE
        }

    }

}
