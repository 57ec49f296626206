/*
 * Launches MainActivity on a fixed 360 by 640 dp screen with native graphics, prints every text on
 * screen and saves a screenshot, as a way to look at the app rather than a check.
 */
package com.brivono.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app: ./build.sh -Dtest=LaunchApp (not matched by surefire's *Test includes). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        rule.waitForIdle()
        // Setting launch.skip to true moves past the permissions screen first, and launch.png
        // overrides where the screenshot is written.
        if (System.getProperty("launch.skip") == "true") rule.skipPermissions()
        println("=== on screen ===")
        rule.screenTexts().forEach { println("  $it") }
        val path = System.getProperty("launch.png", "target/screenshots/launch.png")
        screenshot(rule.activity, path)
        println("screenshot: ${File(path).absolutePath}")
    }
}
