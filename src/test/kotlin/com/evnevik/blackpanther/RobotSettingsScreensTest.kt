/*
 * Drives the robot's Wi-Fi and hotspot settings screens against a RobotStandIn, pairing a fresh
 * DeviceLibrary first through pairedDevices. Each test acts through the on-screen fields and
 * buttons and waits for the result text with awaitText. It then checks the robot's own state,
 * joinedSsid or apPassword, so a change that never reached the robot would fail.
 */
package com.evnevik.blackpanther

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import robotstandin.RobotStandIn

/** The robot's Wi-Fi and hotspot pages, driven against the robot stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class RobotSettingsScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val robot = RobotStandIn().apply { start() }

    @After
    fun stopRobot() = robot.stop()

    private fun pairedDevices(): DeviceLibrary {
        val devices = DeviceLibrary(compose.activity.application)
        devices.connect(robot.serial)
        // The library is connected before setContent, so each screen opens on a live link.
        compose.waitUntil(15_000) { devices.connection.phase.value is PairingPhase.Connected }
        return devices
    }

    private fun awaitText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun joiningANetworkThroughTheWifiPageMakesItCurrent() {
        val devices = pairedDevices()
        compose.setContent { RobotWifiSettingsScreen(SavedDevice(robot.serial, null), devices) {} }
        // The network list comes from the robot, so the test waits for it before tapping.
        awaitText("Lab-WiFi")
        compose.onNodeWithText("Lab-WiFi").performClick()
        compose.onNodeWithText("密码").performTextInput("lab-pass-01")
        compose.onNodeWithText("连接").performClick()
        awaitText("机器人已连入「Lab-WiFi」")
        assertEquals("Lab-WiFi", robot.joinedSsid)
        compose.onNodeWithText("当前网络：Lab-WiFi").assertExists()
    }

    @Test
    fun changingTheHotspotPasswordThroughItsPageReachesTheRobot() {
        val devices = pairedDevices()
        compose.setContent { RobotHotspotSettingsScreen(SavedDevice(robot.serial, null), devices) {} }
        // The current-password field gets the robot's present value, read from the robot itself.
        compose.onNodeWithText("当前热点密码").performTextInput(robot.apPassword)
        compose.onNodeWithText("新密码").performTextInput("new-pass-99")
        compose.onNodeWithText("确认新密码").performTextInput("new-pass-98")
        // A confirmation that does not match (99 against 98) must keep Save disabled; clearing it
        // and typing the matching value lets the click below go through.
        compose.onNodeWithText("保存").assertIsNotEnabled()
        compose.onNodeWithText("确认新密码").performTextClearance()
        compose.onNodeWithText("确认新密码").performTextInput("new-pass-99")
        compose.onNodeWithText("保存").performClick()
        awaitText("热点密码已更新")
        assertEquals("new-pass-99", robot.apPassword)
    }
}
