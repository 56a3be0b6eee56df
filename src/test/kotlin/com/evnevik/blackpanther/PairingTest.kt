/*
 * Checks DeviceLibrary's pairing against a RobotStandIn built with model 7, in three cases: a
 * successful connect that saves the device, a silent reconnect after a trip to the background, and
 * a serial the robot rejects. Each test reads connection.phase through await, which idles the
 * Robolectric main looper between samples so posted work runs. The robot is stopped after every
 * test.
 */
package com.evnevik.blackpanther

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CountDownLatch
import robotstandin.RobotStandIn

/** Pairing through DeviceLibrary with the robot stand-in on 127.0.0.1 (blackpanther.robot.host). */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val robot = RobotStandIn(model = 7).apply { start() }
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stopRobot() = robot.stop()

    /**
     * Samples up to 300 times, 50 ms apart, so about 15 s in all, and returns the first non-null
     * value that pick makes from the phase; on timeout it fails and reports the last phase seen.
     */
    private fun <T : Any> await(devices: DeviceLibrary, pick: (PairingPhase) -> T?): T {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            pick(devices.connection.phase.value)?.let { return it }
            Thread.sleep(50)
        }
        error("phase stayed ${devices.connection.phase.value}")
    }

    @Test
    fun connectReachesConnectedSavesTheDeviceAndDisconnects() {
        val devices = DeviceLibrary(app)
        devices.connect(robot.serial)
        val connected = await(devices) { it as? PairingPhase.Connected }
        assertEquals(listOf(robot.serial, "型号 7", robot.battery), listOf(connected.serial, connected.model, connected.battery))
        // Idles once more so any main-looper work left after Connected runs before a second
        // DeviceLibrary reads its saved list.
        shadowOf(Looper.getMainLooper()).idle()
        // A fresh instance is used so the check reads the stored list rather than the first
        // instance's memory.
        assertEquals(listOf(robot.serial), DeviceLibrary(app).saved.map { it.serial })
        devices.disconnect()
        await(devices) { it as? PairingPhase.Idle }
    }

    @Test
    fun backAfterTheBackgroundWithoutFreshStatusReconnectsSilently() {
        val devices = DeviceLibrary(app)
        devices.connect(robot.serial)
        await(devices) { it as? PairingPhase.Connected }
        devices.onBackground()
        devices.onForeground()
        val posted = CountDownLatch(1)
        // Waits for a task queued on the connection's worker behind the foreground handling, so
        // that handling has already run before the clock moves.
        devices.connection.worker.post { posted.countDown() }
        posted.await()
        // The clock jumps past the 2.5 s foreground check with no status stamped since, so the link is rebuilt.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        // A second session request on the robot shows the link was rebuilt rather than just left
        // Connected.
        await(devices) { (it as? PairingPhase.Connected)?.takeIf { robot.sessionRequests.size == 2 } }
    }

    @Test
    fun aSerialTheRobotDoesNotKnowFailsWithItsRejection() {
        val devices = DeviceLibrary(app)
        devices.connect("OTHER0001")
        val failed = await(devices) { it as? PairingPhase.Failed }
        assertEquals("设备未识别该 SN 码（OTHER0001），请核对机身铭牌编号。", failed.reason)
    }
}
