/*
 * Installs the splash screen, enables edge-to-edge drawing, then passes an activity-scoped
 * DeviceLibrary view model to HomeTabs as root content.
 */
package com.evnevik.blackpanther

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate runs.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Activity scoping keeps the same DeviceLibrary across configuration changes.
        val deviceLibrary = ViewModelProvider(this)[DeviceLibrary::class.java]
        setContent {
            HomeTabs(deviceLibrary)
        }
    }
}
