/*
 * The app's start on this machine (README's start command): Robolectric is the Android host. It
 * starts the robot stand-in on 127.0.0.1, launches MainActivity with its real DeviceLibrary and
 * HomeTabs, and saves a picture of the screen to target/start.png. It taps and asserts nothing, and
 * the test run leaves it out (pom.xml).
 */
package com.evnevik.blackpanther

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import robotstandin.RobotStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @Test
    fun start() {
        val robot = RobotStandIn()
        robot.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            ShadowLooper.idleMainLooper()
            val view = activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            robot.stop()
        }
    }
}
