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
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import robotstandin.RobotStandIn

/** The history page with the robot stand-in on 127.0.0.1: an e-stop shows as a fault and clearing empties it for good. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsHistoryScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val robot = RobotStandIn().apply { start() }
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stopRobot() = robot.stop()

    /**
     * Polls every 20 ms for up to 15 s; present = false waits for the text to disappear, and
     * substring matches labels that sit inside longer row text.
     */
    private fun awaitText(text: String, substring: Boolean = false, present: Boolean = true) =
        compose.waitUntil(15_000) {
            Thread.sleep(20)
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() == present
        }

    @Test
    fun anEstopShowsAsAFaultItsReleaseResolvesItAndClearingEmptiesTheHistory() {
        val devices = DeviceLibrary(app)
        compose.setContent { DiagnosticsHistoryScreen(SavedDevice(robot.serial, null), devices, onBack = {}) }
        devices.connect(robot.serial)
        // The e-stop is sent only after the connection reaches Connected.
        compose.waitUntil(15_000) { Thread.sleep(20); devices.connection.phase.value is PairingPhase.Connected }
        devices.sendControlButton(RobotControlBit.EmergencyStop)
        awaitText("硬件急停触发")
        compose.onNodeWithText(app.getString(R.string.diagnostics_filter_fault)).performClick()
        awaitText(DiagnosticResolution.Active.label, substring = true)
        robot.releaseEstop()
        awaitText(DiagnosticResolution.Cleared.label, substring = true)
        compose.onNodeWithText(app.getString(R.string.diagnostics_clear_history)).performClick()
        awaitText("硬件急停触发", present = false)
        compose.waitForIdle()
        // A new store instance has no entry for the serial, so clearing removed the stored
        // history, not only the rows on screen.
        assertNull(RobotDiagnosticsStore(app).diagnosticHistory.value[robot.serial])
    }

    @Test
    fun aFaultRaisedAgainAfterClearingTheHistoryIsResolvedByItsClearReport() {
        val store = RobotDiagnosticsStore(app)
        fun sample(cleared: Boolean) = DiagnosticSample(robot.serial, faultRecords = listOf(
            ParsedFaultRecord("m1", true, "E1", null, "电机过温", "电机", 2, null, true, cleared, null, null),
        ))
        // Order: raised, history cleared, raised again, then cleared; single() also asserts that
        // the clear left exactly one entry, resolved as Recovered.
        store.ingest(sample(cleared = false))
        store.clearHistory(robot.serial)
        store.ingest(sample(cleared = false))
        store.ingest(sample(cleared = true))
        assertEquals(DiagnosticResolution.Recovered, store.diagnosticHistory.value[robot.serial]!!.single().resolution)
    }
}
