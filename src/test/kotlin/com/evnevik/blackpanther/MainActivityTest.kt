/*
 * Drives MainActivity under Robolectric through its Compose tree. The first test checks the
 * opening screen: both tabs and the empty-list title. The second pairs with a RobotStandIn by
 * typing its serial into the manual entry field, then opens and leaves each page reachable from
 * the device card. It gets the activity's own DeviceLibrary through ViewModelProvider so it can
 * remove the saved device afterwards, and it stops the robot in finally so a failed step still
 * frees it.
 */
package com.evnevik.blackpanther

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import robotstandin.RobotStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheDevicesEmptyStateAndBothTabs() {
        // Requiring the Tab role means a plain text node with the same label cannot satisfy the
        // checks below.
        val tab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        compose.onNode(tab and hasText(compose.activity.getString(R.string.tab_devices))).assertIsDisplayed()
        compose.onNode(tab and hasText(compose.activity.getString(R.string.tab_settings))).assertIsDisplayed()
        compose.onNode(hasText(compose.activity.getString(R.string.device_empty_title))).assertIsDisplayed()
    }

    /** Each of the device's pages opened from its card goes back to the Devices tab, its card still there. */
    @Test
    fun theControlDiagnosticsAndSettingsPagesGoBackToTheDevicesTab() {
        val robot = RobotStandIn().apply { start() }
        // Fetched before pairing so the finally block can still remove the device, whichever step
        // fails.
        val devices = ViewModelProvider(compose.activity)[DeviceLibrary::class.java]
        try {
            compose.onNodeWithText(compose.activity.getString(R.string.device_manual)).performClick()
            compose.onNode(hasSetTextAction()).performTextInput(robot.serial)
            compose.onNodeWithText("连接").performClick()
            // Pairing finishes asynchronously, so the test polls for the "完成" button for up to 20
            // s instead of clicking it at once.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("完成")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("完成").performClick()
            val back = compose.activity.getString(R.string.action_back)
            // Each pair is the text that opens a page and the content description of that page's
            // back arrow; the control page's arrow has its own label rather than the shared
            // action_back string.
            for ((open, arrow) in listOf("控制" to "返回设备页", "诊断" to back, compose.activity.getString(R.string.device_settings_title) to back)) {
                compose.onNodeWithText(open).performClick()
                compose.onNodeWithContentDescription(arrow).performClick()
                // The card's serial line shows that the Devices tab is back before the next page
                // is opened.
                compose.onNodeWithText("SN ${robot.serial}").assertIsDisplayed()
            }
        } finally {
            devices.remove(robot.serial)
            robot.stop()
        }
    }
}
