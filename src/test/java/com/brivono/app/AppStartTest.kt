/*
 * Checks that a fresh launch of MainActivity opens on the permissions screen and, after the
 * skipPermissions helper runs, reaches the first intro page.
 */
package com.brivono.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun freshInstallShowsPermissionsThenOnboarding() {
        rule.onNodeWithText("App Permissions").assertExists()
        rule.skipPermissions()
        rule.waitForText("Share by QR")
    }
}
