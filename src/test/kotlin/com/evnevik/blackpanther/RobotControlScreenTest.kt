/*
 * Runs RobotControlScreen in an 800 x 360 dp landscape configuration against a DeviceLibrary
 * connected to a RobotStandIn. Two tests pair first, wait up to 15 s for Connected, and only then
 * set the content. One checks that the e-stop reaches the robot and comes back as page state. The
 * other checks that system back closes the "更多" popover without finishing the activity. The third
 * test calls RobotJoystickMath directly, with no screen.
 */
package com.evnevik.blackpanther

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import robotstandin.RobotStandIn

/** The control page (landscape) paired with the robot stand-in on 127.0.0.1 (blackpanther.robot.host). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h360dp-land")
class RobotControlScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val robot = RobotStandIn().apply { start() }

    @After
    fun stopRobot() = robot.stop()

    @Test
    fun emergencyStopReachesTheRobotAndItsStateLocksThePage() {
        val devices = DeviceLibrary(ApplicationProvider.getApplicationContext<Application>())
        devices.connect(robot.serial)
        compose.waitUntil(15_000) { devices.connection.phase.value is PairingPhase.Connected }
        // onBack does nothing here, so leaving the page cannot be what the back test observes.
        compose.setContent { RobotControlScreen(SavedDevice(robot.serial, null), devices, onBack = {}) }
        compose.onNodeWithText("急停").performClick()
        // robot.estop is the robot's own flag, so this shows the command crossed the link rather
        // than only changing the button.
        compose.waitUntil(15_000) { robot.estop }
        // The robot's status then carries the e-stop back: the HUD pill and the lock banner show it.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("急停已触发 · 运动控制已锁定").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("急停中").assertExists()
    }

    @Test
    fun systemBackClosesAnOpenPopoverAndStaysOnThePage() {
        val devices = DeviceLibrary(ApplicationProvider.getApplicationContext<Application>())
        devices.connect(robot.serial)
        compose.waitUntil(15_000) { devices.connection.phase.value is PairingPhase.Connected }
        compose.setContent { RobotControlScreen(SavedDevice(robot.serial, null), devices, onBack = {}) }
        compose.onNodeWithText("更多").performClick()
        compose.onNodeWithText("摇杆灵敏度").assertExists()
        // Sends back through the activity's dispatcher on the UI thread, as a system back key
        // press would.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("摇杆灵敏度").assertDoesNotExist()
        // The popover took the back press, so the activity must not be finishing.
        assertFalse(compose.activity.isFinishing)
    }

    @Test
    fun theFullOutputRangeStickIgnoresTheSensitivityScale() {
        // With fullOutputRange these inputs must give a first output of 1 within 0.001, so the
        // sensitivity setting cannot shrink it.
        assertEquals(1f, RobotJoystickMath.normalize(100f, 0f, 100f, fullOutputRange = true).first, 0.001f)
    }
}
