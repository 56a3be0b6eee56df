package com.evnevik.blackpanther

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import robotstandin.RobotStandIn

@RunWith(RobolectricTestRunner::class)
class DevicesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** Adds the robot stand-in (on 127.0.0.1) by typing its serial, then removes it again. */
    @Test
    fun aTypedSerialPairsAndListsTheDeviceAndRemovingForgetsIt() {
        val robot = RobotStandIn().apply { start() }
        val devices = DeviceLibrary(compose.activity.application)
        val opened = mutableListOf<SavedDevice>()
        try {
            // Only the open-device callback is recorded; the other two callbacks do nothing.
            compose.setContent { DevicesScreen(Modifier, PaddingValues(), devices, { opened += it }, {}, {}) }
            compose.onNodeWithText(compose.activity.getString(R.string.device_manual)).performClick()
            val field = compose.onNode(hasSetTextAction())
            // Disabled both while the field is empty and after "SN 0001", which the screen does
            // not accept as a serial.
            compose.onNodeWithText("连接").assertIsNotEnabled()
            field.performTextInput("SN 0001")
            compose.onNodeWithText("连接").assertIsNotEnabled()
            field.performTextClearance()
            field.performTextInput(robot.serial)
            compose.onNodeWithText("连接").performClick()
            // The library saves the device from the main looper once the phase is Connected.
            compose.waitUntil(20_000) {
                // Draining the main looper inside the wait lets the posted save run; the wait
                // fails after 20 s.
                shadowOf(Looper.getMainLooper()).idle()
                devices.saved.any { it.serial == robot.serial }
            }
            compose.onNodeWithText("完成").performClick()
            compose.onNodeWithText("SN ${robot.serial}").assertIsDisplayed()
            compose.onNodeWithText("控制").performClick()
            assertEquals(listOf(robot.serial), opened.map { it.serial })

            compose.onNodeWithText("全部设备（1）").performClick()
            compose.onNodeWithContentDescription("删除 ${robot.serial}").performClick()
            compose.waitForIdle()
            assertEquals(emptyList<SavedDevice>(), devices.saved)
            // orEmpty covers a missing key, so an empty store also passes.
            val stored = compose.activity.getSharedPreferences("devices", Context.MODE_PRIVATE).getString("saved_serials", "")
            assertFalse(stored.orEmpty().contains(robot.serial))
        } finally {
            devices.connection.close()
            robot.stop()
        }
    }
}
