package com.garbelia.connect

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on the Robolectric host (README, "Start"): launches the app, runs the actions
 * given in the system property start.actions, prints the screen's text and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class AppStart {
    @Test
    fun start() {
        Host.boot()
        Host.launch()
        System.getProperty("start.actions").orEmpty().split(";").filter { it.isNotBlank() }.forEach {
            println("> $it")
            Host.act(it.trim())
        }
        println(Host.screenText())
        Host.snapshot(File("target/screen.png"))
    }
}
