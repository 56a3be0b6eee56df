/*
 * Starts a RobotStandIn with timezone UTC, pairs with it and shows the timezone picker. The
 * picker's onBack clears a Compose state flag, which swaps the content to the timezone settings
 * page. The test searches "tokyo", taps the city, and then checks both the page text and the zone
 * the robot reports.
 */
package com.evnevik.blackpanther

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import robotstandin.RobotStandIn

/** Picking a zone through the picker, with the robot stand-in on 127.0.0.1 (blackpanther.robot.host). */
@RunWith(RobolectricTestRunner::class)
class RobotTimezonePickerTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val robot = RobotStandIn(timezone = "UTC").apply { start() }

    @After
    fun stopRobot() = robot.stop()

    @Test
    fun searchingAndTappingACitySetsItsZoneOnTheRobotAndThePageShowsIt() {
        val devices = DeviceLibrary(compose.activity.application)
        devices.connect(robot.serial)
        compose.waitUntil(15_000) { devices.connection.phase.value is PairingPhase.Connected }
        val device = SavedDevice(robot.serial, null)
        // This is Compose state, so writing it from onBack recomposes the content below.
        var picking by mutableStateOf(true)
        compose.setContent {
            if (picking) RobotTimezonePickerScreen(device, devices, onBack = { picking = false })
            else RobotTimezoneSettingsScreen(device, devices, onBack = {}, onSelectTimezone = {})
        }
        compose.onNode(hasSetTextAction()).performTextInput("tokyo")
        // The test relies on a pick calling onBack; otherwise the settings page never appears and
        // the wait below times out.
        compose.onNodeWithText("东京").performClick()
        // Back on the timezone page, which shows the zone the robot now reports.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Asia/Tokyo", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The robot started on UTC, so Asia/Tokyo can only have come from the pick.
        assertEquals("Asia/Tokyo", robot.timezone)
    }
}
