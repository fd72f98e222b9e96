package com.garbelia.connect

import android.os.Looper
import com.garbelia.aylasdk.CloudState
import com.garbelia.connect.framework.AMAPCore
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.service.UserService
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Signs in to the SDK stand-in loaded with stubs/cloud-data.json as the app does, and signs out again. */
object CloudTestSupport {
    const val EMAIL = "jordan.reyes@example.com"
    private const val PASSWORD = "SoftWater2024"

    private val outbox by lazy { Files.createTempDirectory("garbelia-outbox").toString() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun signIn() {
        System.setProperty("garbelia.cloud.data", File("stubs/cloud-data.json").absolutePath)
        System.setProperty("garbelia.cloud.outbox", outbox)
        CloudState.reset()
        val context = RuntimeEnvironment.getApplication()
        CloudProviderUtil.instance.initProvider(context)
        // Each test has a new Application while the services are static: hand them this one.
        UserService.instance.setContext(context)
        GarbeliaDataModel.instance.init(context)
        var signedIn = false
        UserService.instance.authenticate(EMAIL, PASSWORD, { signedIn = true }, { })
        idle()
        assertTrue("signed in", signedIn)
    }


    fun signOut() {
        UserService.instance.logOut { }
        idle()
        CloudState.reset()
    }

    fun unit(dsn: String): CloudState.Unit = CloudState.get().account(EMAIL).devices.first { it.dsn == dsn }

    /** Lets the device manager fetch the units again, as its polling does. */
    fun refresh() {
        AMAPCore.sharedInstance().deviceManager.fetchDevices()
        idle()
    }

    /** Sets integer or boolean (0/1) property values of a unit in the stand-in cloud, then refreshes. */
    fun setValues(dsn: String, vararg values: Pair<String, Int>) {
        val unit = unit(dsn)
        for ((name, value) in values) unit.props.getValue(name).value = value
        refresh()
    }
}
