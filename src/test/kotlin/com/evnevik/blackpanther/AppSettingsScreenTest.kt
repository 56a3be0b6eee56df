/*
 * Drives AppSettingsScreen under Robolectric: it picks a preset, moves two sliders and picks the
 * dark appearance, then reads a new AppSettingsStore to check the choices were persisted. Next it
 * taps the reset entry and checks that a fresh store holds the default settings except for
 * appearance. The sliders are found by their progress semantics and chosen by position, so adding
 * or reordering sliders on the screen changes which ones the test moves.
 */
package com.evnevik.blackpanther

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun settingsChosenOnTheScreenAreStoredAndResetRestoresControlDefaults() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val devices = DeviceLibrary(app)
        compose.setContent { AppSettingsScreen(Modifier, PaddingValues(), devices) }

        compose.onNodeWithText("标准").performClick()
        compose.onNodeWithText("标准 · 40%").assertIsDisplayed()
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        // The asserts expect 70 and 20, not the raw 72 and 30 sent, so they also fix how the
        // screen adjusts slider input before storing it.
        sliders[2].performSemanticsAction(SemanticsActions.SetProgress) { it(72f) }
        sliders[3].performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        compose.onNodeWithText("平移 40% / 转向 70%").assertIsDisplayed()
        compose.onNodeWithText(AppAppearanceMode.Dark.label).performScrollTo().performClick()

        // A new store instance reads the persisted values, not the state the screen holds in
        // memory.
        val rebuilt = AppSettingsStore(app).state.value
        assertEquals(listOf(40, 70, 20), listOf(rebuilt.moveSensitivityPercent, rebuilt.turnSensitivityPercent, rebuilt.deadZonePercent))
        assertEquals(AppAppearanceMode.Dark, rebuilt.appearanceMode)

        compose.onNodeWithText("恢复默认控制设置").performScrollTo().performClick()
        val reset = AppSettingsStore(app).state.value
        // Equal to the default state with only appearance changed, so reset keeps the Dark choice
        // and puts every control value back.
        assertEquals(AppSettingsState(appearanceMode = AppAppearanceMode.Dark), reset)
    }
}
