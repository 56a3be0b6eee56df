/*
 * Wraps the exit handling of the robot control screen as a no-argument callback that holds the
 * screen's state objects, so it can be passed anywhere a () -> Unit is expected.
 */
package com.evnevik.blackpanther

import androidx.compose.runtime.MutableState

/** Exit action of the RobotControlScreen: forwards to [handleExit]
 * with the screen's captured state.
 */
internal class RobotControlExitAction(
    private val onBack: () -> Unit,
    private val activePopover: MutableState<RobotControlPopover?>,
    private val pendingConfirm: MutableState<ControlConfirmDialog?>,
    private val devices: DeviceLibrary,
    private val didCleanupSession: MutableState<Boolean>,
    private val wantsVideoEnabled: MutableState<Boolean>,
    private val resumeVideoOnForeground: MutableState<Boolean>,
    private val leftStick: MutableState<StickOutputState>,
    private val rightStick: MutableState<StickOutputState>,
) : () -> Unit {
    override fun invoke() {
        // Each invocation forwards the same captured objects to handleExit, in the order they are
        // declared.
        handleExit(
            onBack,
            activePopover,
            pendingConfirm,
            devices,
            didCleanupSession,
            wantsVideoEnabled,
            resumeVideoOnForeground,
            leftStick,
            rightStick,
        )
    }
}
