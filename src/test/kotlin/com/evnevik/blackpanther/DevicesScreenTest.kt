package com.evnevik.blackpanther

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevicesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun emptyStateShowsItsResourcesAndOffersEachAddPath() {
        val picked = mutableListOf<Int>()
        compose.setContent { EmptyDevicesScreen(Modifier, PaddingValues(), onAdd = { picked += it }, onWifi = {}) }
        compose.onNodeWithText(compose.activity.getString(R.string.device_empty_title)).assertIsDisplayed()
        compose.onNodeWithText(compose.activity.getString(R.string.device_manual)).performClick()
        assertEquals(listOf(R.string.device_manual), picked)
    }
}
