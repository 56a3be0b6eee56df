/*
 * The robot's hotspot password page: the current password, the new one and its confirmation. It
 * can be submitted only when no field is empty and the confirmation matches; the submit goes
 * through RobotHotspotSubmitAction to submitHotspotPassword, which asks the robot to
 * change the password and shows the outcome's message under the form.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads the connection phase as Compose state, so the screen recomposes whenever the phase changes
 * and recomputes isOnline, canSubmit and the submit action from the new values.
 */
@Composable
fun RobotHotspotSettingsScreen(
    device: SavedDevice,
    devices: DeviceLibrary,
    onBack: () -> Unit,
) {
    val phase by devices.connection.phase.collectAsState()
    // Being connected is not enough: the live session must belong to this device's serial, or the
    // form stays disabled.
    val isOnline = phase is PairingPhase.Connected && phase.serial == device.serial
    // The form's state is held with remember and not rememberSaveable, so the typed passwords and
    // the last outcome are not restored after the screen is recreated.
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val resultOutcome = remember { mutableStateOf<DeviceCommandOutcome?>(null) }
    // An empty confirmation never counts as a mismatch, so no error appears before the user starts
    // typing it; with new password "abc", confirmation "ab" gives true, while an empty
    // confirmation gives false even though canSubmit is still false.
    val mismatch = confirmPassword.value.isNotEmpty() && confirmPassword.value != newPassword.value
    // canSubmit does not look at the connection; the button adds isOnline itself, so both must
    // hold for a tap to go through.
    val canSubmit = oldPassword.value.isNotEmpty() && newPassword.value.isNotEmpty() &&
        newPassword.value == confirmPassword.value && !isSubmitting.value
    // Built again on every recomposition, so the action always carries the current canSubmit and
    // the keyboard controller of this composition; the same MutableState objects are passed in, so
    // its writes show up in this screen.
    val submit = RobotHotspotSubmitAction(
        canSubmit,
        LocalSoftwareKeyboardController.current,
        rememberCoroutineScope(),
        isSubmitting,
        oldPassword,
        newPassword,
        devices,
        confirmPassword,
        resultOutcome,
    )

    DiagnosticsScaffold(R.string.device_hotspot_title, onBack) {
        // The warning only informs; the fields stay editable while offline.
        if (!isOnline) Text("设备未连接，请先连接设备后再修改。", color = MaterialTheme.colorScheme.error)
        Column {
            PasswordField(oldPassword, "当前热点密码", isError = false)
            PasswordField(newPassword, "新密码", isError = false)
            // Only the confirmation field is marked as an error; the text under the form gives the
            // reason.
            PasswordField(confirmPassword, "确认新密码", isError = mismatch)
            if (mismatch) Text("两次输入的新密码不一致", color = MaterialTheme.colorScheme.error)
        }
        Button(onClick = submit, enabled = canSubmit && isOnline, modifier = Modifier.fillMaxWidth()) {
            // The spinner replaces the label while a request is in flight, and canSubmit is false
            // during that time, so the button is also disabled.
            if (isSubmitting.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("保存")
        }
        // Both outcomes are shown: a success in the primary color and a failure in the error
        // color; submitting clears it back to null.
        resultOutcome.value?.let { outcome ->
            Text(
                outcome.message,
                color = if (outcome.succeeded) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Writes every keystroke straight into the caller's state, which is how the screen's validation
 * sees the new value on the next recomposition.
 */
@Composable
private fun PasswordField(state: MutableState<String>, label: String, isError: Boolean) {
    // The text is masked and the keyboard is the password type; singleLine keeps Enter from adding
    // a line break.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        isError = isError,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
    )
}

/**
 * Sends the password change unless the form can't be submitted. The fields are cleared only when
 * the robot took the new password.
 */
internal fun submitHotspotPassword(
    canSubmit: Boolean,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    devices: DeviceLibrary,
    confirmPassword: MutableState<String>,
    resultOutcome: MutableState<DeviceCommandOutcome?>,
) {
    // Checked again here, because the caller's canSubmit was captured at composition time and a
    // second tap could arrive before recomposition.
    if (!canSubmit || isSubmitting.value) return
    keyboard?.hide()
    // Set before the coroutine starts, so the button turns into a spinner and canSubmit becomes
    // false at once.
    isSubmitting.value = true
    // Clears the previous message so an old result is not shown next to a new request.
    resultOutcome.value = null
    // The scope comes from rememberCoroutineScope, so the request is cancelled if the screen
    // leaves composition; the finally block still runs on cancellation.
    scope.launch {
        try {
            // The field values are read when the coroutine runs; if this call throws,
            // resultOutcome stays null.
            val outcome = devices.connection.updateApPassword(oldPassword.value, newPassword.value)
            resultOutcome.value = outcome
            // On failure the fields keep their text, so the user can correct a wrong current
            // password and try again.
            if (outcome.succeeded) {
                oldPassword.value = ""
                newPassword.value = ""
                confirmPassword.value = ""
            }
        } finally {
            // Runs on success, failure, exception or cancellation, so the form can always be
            // submitted again.
            isSubmitting.value = false
        }
    }
}
