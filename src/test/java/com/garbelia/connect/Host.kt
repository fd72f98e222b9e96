package com.garbelia.connect

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.garbelia.aylasdk.CloudState
import com.garbelia.connect.framework.AMAPCore
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.GarbeliaUserModel
import com.garbelia.standin.DealerDetailsService
import com.google.firebase.FirebaseApp
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Plays the phone's part for the app under Robolectric: what the content providers start
 * (Firebase, WorkManager), the dealer host's route to its stand-in, the stand-in cloud's data file,
 * and the activity manager (starting activities, returning their results, deep links).
 */
object Host {
    private class Running(val controller: ActivityController<out Activity>, val caller: Activity?, val requestCode: Int)

    private val running = mutableListOf<Running>()
    val top: Activity get() = running.last().controller.get()

    fun boot() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("garbelia.cloud.data") == null)
            System.setProperty("garbelia.cloud.data", File("stubs/cloud-data.json").absolutePath)
        if (System.getProperty("garbelia.cloud.outbox") == null)
            System.setProperty("garbelia.cloud.outbox", File("target/outbox").absolutePath)
        CloudState.reset()
        running.clear()
        outside.clear()
        newProcess()
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        val config = Configuration.Builder().setExecutor { it.run() }.build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
        DealerDetailsService.install()
        // A phone's location services are on, network location included.
        shadowOf(app.getSystemService(android.location.LocationManager::class.java))
            .setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true)
    }

    /** What a new process starts without: the app's core, its cloud provider, user and user data. */
    private fun newProcess() {
        AMAPCore::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        CloudProviderUtil.instance = CloudProviderUtil()
        GarbeliaUserModel.setCurrentUser(null)
        GarbeliaDataModel.instance.onLogout()
    }

    /** Ends every activity and the process, keeping the cloud and what the app stored, then starts the app again. */
    fun restart() {
        stopAll()
        newProcess()
        launch()
    }

    /** Starts the launcher activity, as tapping the app's icon does. */
    fun launch() = start(RuntimeEnvironment.getApplication().packageManager
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)!!)

    /** Opens a link, as a tap on it in a browser or mail does. */
    fun open(uri: String) = start(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
        .setPackage(RuntimeEnvironment.getApplication().packageName))

    /** The scheme of the app's links, as the manifest gives it. */
    fun linkScheme(): String {
        val app = RuntimeEnvironment.getApplication()
        val filters = shadowOf(app.packageManager).getIntentFiltersForActivity(
            android.content.ComponentName(app, OpenUrlActivity::class.java))
        return filters.first { it.hasCategory(Intent.CATEGORY_BROWSABLE) }.getDataScheme(0)
    }

    /** Intents the app handed to other apps (dialer, browser, mail), newest last. */
    val outside = mutableListOf<Intent>()

    fun start(intent: Intent, caller: Activity? = null, requestCode: Int = -1) {
        val app = RuntimeEnvironment.getApplication()
        if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") return allow(caller!!, intent)
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.takeIf { it.packageName == app.packageName }?.let { android.content.ComponentName(it.packageName, it.name) }
        if (component == null) {
            outside += intent
            return settle()
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<out Activity>
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) running.toList().forEach { finish(it) }
        val existing = running.lastOrNull { type.isInstance(it.controller.get()) }
        if (existing != null && intent.flags and (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            running.remove(existing)
            running.lastOrNull()?.controller?.pause()
            running += existing
            existing.controller.newIntent(intent).pause().resume()
        } else {
            running.lastOrNull()?.controller?.pause()?.stop()
            running += Running(Robolectric.buildActivity(type, intent.setComponent(component)).setup(), caller, requestCode)
        }
        settle()
    }

    /** The user allows what the app asked for in the permission dialog. */
    private fun allow(activity: Activity, intent: Intent) {
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // Through the activity's result dispatch, as the system answers, so that the activity can ask again.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                IntArray(request.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_GRANTED }))
        settle()
    }

    private fun finish(r: Running) {
        running.remove(r)
        r.controller.pause().stop().destroy()
    }

    /** Lets the app's queued work run, then plays the activity manager for what it asked. */
    fun settle(time: Duration = Duration.ofMillis(300)) {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(time)
            drawFrame()
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivityForResult
            if (started != null) return start(started.intent, running.lastOrNull()?.controller?.get(), started.requestCode)
            val done = running.lastOrNull { it.controller.get().isFinishing } ?: return
            val activity = done.controller.get()
            finish(done)
            running.lastOrNull()?.controller?.start()?.resume()
            // The result goes to the activity that asked for it, wherever it is in the stack.
            running.firstOrNull { it.controller.get() === done.caller }?.takeIf { done.requestCode >= 0 }?.let { caller ->
                shadowOf(caller.controller.get()).callOnActivityResult(done.requestCode, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            }
        }
    }

    /** What the display does each frame: drawing the window moves sliding drawers and pagers on. */
    private fun drawFrame() {
        val root = running.lastOrNull()?.controller?.get()?.window?.decorView ?: return
        if (root.width > 0 && root.height > 0)
            root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }

    /** A window over the app pauses the top activity without stopping it, then goes. */
    fun pauseAndResume() {
        running.last().controller.pause().resume()
        settle()
    }

    /** A configuration change (turning the phone, another language) builds the top activity again from its saved state. */
    fun changeConfiguration() {
        running.last().controller.recreate()
        settle()
    }

    /** The user goes to the home screen: the top activity saves its state and stops; nothing queued runs yet. */
    fun toBackground() {
        running.last().controller.pause().saveInstanceState(android.os.Bundle()).stop()
    }

    fun toForeground() {
        running.last().controller.start().resume()
        settle()
    }

    /** Finishes every activity, as when the process ends, leaving the cloud and stored settings. */
    fun stopAll() {
        running.toList().asReversed().forEach { finish(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun roots(): List<View> = listOfNotNull(top.window.decorView,
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    fun find(name: String): View {
        val app = RuntimeEnvironment.getApplication()
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        roots().asReversed().forEach { root ->
            views(root).asReversed().firstOrNull { if (id != 0) it.id == id else it is TextView && it.text.toString() == name }
                ?.let { return it }
        }
        error("No view '$name' on screen:\n${screenText()}")
    }

    /**
     * The views shown, in drawing order (what is drawn later lies on top); onScreen leaves out those
     * scrolled or slid out of sight.
     */
    private fun views(root: View, onScreen: Boolean = false): List<View> =
        if (!root.isShown || onScreen && !root.getGlobalVisibleRect(android.graphics.Rect())) emptyList()
        else listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it), onScreen) } else emptyList()

    /** A tap lands on the nearest clickable view around the one named. */
    fun click(name: String) = click(find(name))

    /** A tap on this view lands on the nearest clickable view around it; a disabled one ignores it. */
    fun click(view: View) {
        var target = view
        while (!target.isClickable && target.parent is View) target = target.parent as View
        if (target.isEnabled) target.performClick()
        settle()
    }

    /** Lets this much time pass, on the main looper's clock and in real time for the app's own timer threads. */
    fun wait(time: Duration) = repeat(time.seconds.toInt()) {
        Thread.sleep(1000)
        settle(Duration.ofSeconds(1))
    }

    /** Picks an entry of a drop-down list, as a tap in its popup does. */
    fun choose(name: String, entry: String) {
        val spinner = find(name) as android.widget.Spinner
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == entry })
        settle()
    }

    /** Slides a seek bar to a fraction of its length with the finger. */
    fun slide(name: String, fraction: Float) {
        val bar = find(name)
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * fraction
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to x / 2, MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x))
            MotionEvent.obtain(0, 0, action, at, bar.height / 2f, 0).also { bar.dispatchTouchEvent(it); it.recycle() }
        settle()
    }

    fun type(name: String, text: String) { (find(name) as EditText).setText(text); settle() }

    fun text(name: String) = (find(name) as TextView).text.toString()

    fun string(id: Int, vararg args: Any): String = top.getString(id, *args)

    /** Signs in on the login form. */
    fun signIn(email: String, password: String) {
        type("userNameEditText", email)
        type("passwordEditText", password)
        click("buttonSignIn")
    }

    /** An account's first sign-in: signs in, then skips the welcome slideshow and leaves the survey for later. */
    fun firstSignIn(email: String, password: String) {
        signIn(email, password)
        click("Skip")
        click("Remind me later")
    }

    /** The dashboard row that shows the unit of this name. */
    fun row(unit: String): View {
        var view = find(unit)
        while (view.findViewById<View>(R.id.settings_button) == null) view = view.parent as View
        return view
    }

    /** Taps the settings button of the unit's dashboard row, then an entry of the menu it opens. */
    fun unitMenu(unit: String, entry: String) {
        click(row(unit).findViewById<View>(R.id.settings_button))
        click(entry)
    }

    /** Runs one action: click:NAME, type:NAME=TEXT, choose:NAME=ENTRY, slide:NAME=FRACTION, menu:UNIT=ENTRY, open:URI, back, wait:SECONDS, restart. */
    fun act(action: String) {
        val (verb, arg) = action.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "click" -> click(arg)
            "type" -> arg.split("=", limit = 2).let { type(it[0], it[1]) }
            "choose" -> arg.split("=", limit = 2).let { choose(it[0], it[1]) }
            "slide" -> arg.split("=", limit = 2).let { slide(it[0], it[1].toFloat()) }
            "open" -> open(if ("{token}" in arg) arg.replace("{token}", newestMailToken()) else arg)
            "back" -> { top.onBackPressed(); settle() }
            "wait" -> wait(Duration.ofSeconds(arg.toLong()))
            "menu" -> arg.split("=", limit = 2).let { unitMenu(it[0], it[1]) }
            "restart" -> restart()
            else -> error("Unknown action $action")
        }
    }

    /** The token of the newest mail in the outbox, as the user reads it there. */
    private fun newestMailToken(): String = File(System.getProperty("garbelia.cloud.outbox")).listFiles().orEmpty()
        .maxWithOrNull(compareBy({ it.lastModified() }, { it.name }))!!.readLines().first { it.startsWith("Token: ") }.removePrefix("Token: ")

    /** The text a user sees: the top screen, a showing dialog and the latest toast. */
    fun screenText(): String {
        val lines = roots().flatMap { views(it, onScreen = true) }.filterIsInstance<TextView>().mapNotNull {
            val text = it.text.toString().ifBlank { if (it is EditText) "[${it.hint ?: ""}]" else "" }
            text.ifBlank { null }
        }
        return (lines + listOfNotNull(ShadowToast.getTextOfLatestToast()?.let { "(toast) $it" }) +
            outside.map { "(handed to another app) ${it.action} ${it.data ?: ""}" }).joinToString("\n")
    }

    fun snapshot(file: File) {
        val root = top.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots().forEach { view ->
            canvas.save()
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
