/*
 * Undoes the window changes made for a robot control session when its Compose effect is disposed:
 * after session cleanup it restores keep-screen-on, bar appearance and visibility, the cutout mode
 * and the orientation from the given previous values.
 */
package com.evnevik.blackpanther

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class WindowRestoreEffect(
    private val hadKeepScreenOn: Boolean,
    private val window: Window?,
    private val prevLightStatus: Boolean?,
    private val controller: WindowInsetsControllerCompat?,
    private val prevLightNav: Boolean?,
    private val previousCutoutMode: Int?,
    private val previousOrientation: Int,
    private val activity: Activity?,
    private val devices: DeviceLibrary,
    private val didCleanupSession: MutableState<Boolean>,
    private val wantsVideoEnabled: MutableState<Boolean>,
    private val resumeVideoOnForeground: MutableState<Boolean>,
    private val leftStick: MutableState<StickOutputState>,
    private val rightStick: MutableState<StickOutputState>,
) : DisposableEffectResult {
    override fun dispose() {
        // Session cleanup runs before any window setting is restored.
        cleanupSession(
            devices = devices,
            didCleanupSession = didCleanupSession,
            wantsVideoEnabled = wantsVideoEnabled,
            resumeVideoOnForeground = resumeVideoOnForeground,
            leftStick = leftStick,
            rightStick = rightStick,
        )
        // The flag is cleared only if it was off before, so a keep-screen-on that was already set
        // stays in place.
        if (!hadKeepScreenOn) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // A non-null previous value requires a non-null controller, since the !! throws otherwise;
        // a null value leaves that setting unchanged.
        prevLightStatus?.let { controller!!.isAppearanceLightStatusBars = it }
        prevLightNav?.let { controller!!.isAppearanceLightNavigationBars = it }
        // System bars are shown unconditionally, whatever their state was before.
        controller?.show(WindowInsetsCompat.Type.systemBars())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            previousCutoutMode?.let { prev ->
                window?.let { w ->
                    val params = w.attributes
                    params.layoutInDisplayCutoutMode = prev
                    // Reassigning the attributes is what applies the changed cutout mode, a
                    // setting that exists only from Android P.
                    w.attributes = params
                }
            }
        }
        // An unspecified previous orientation is restored as portrait, not as unspecified.
        activity?.requestedOrientation =
            if (previousOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else previousOrientation
    }
}
