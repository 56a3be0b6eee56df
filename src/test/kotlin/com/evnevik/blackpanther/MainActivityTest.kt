package com.evnevik.blackpanther

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheDevicesEmptyStateAndBothTabs() {
        val tab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        compose.onNode(tab and hasText(compose.activity.getString(R.string.tab_devices))).assertIsDisplayed()
        compose.onNode(tab and hasText(compose.activity.getString(R.string.tab_settings))).assertIsDisplayed()
        compose.onNode(hasText(compose.activity.getString(R.string.device_empty_title))).assertIsDisplayed()
    }
}
