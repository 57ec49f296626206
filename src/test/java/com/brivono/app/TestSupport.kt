package com.brivono.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import com.brivono.app.data.model.UserCard
import com.brivono.app.viewmodel.MainViewModel
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File

/** Taps "Skip for Now" on the permission gate, as a user who grants nothing would. */
fun ComposeTestRule.skipPermissions() {
    waitForIdle()
    onNodeWithText("Skip for Now").performScrollTo().performClick()
    waitForIdle()
}

/** Skips the permission gate and saves [card] as a finished setup, so home opens on it. */
fun AndroidComposeTestRule<*, MainActivity>.openHome(card: UserCard): MainViewModel {
    skipPermissions()
    val vm = ViewModelProvider(activity)[MainViewModel::class.java]
    vm.setOnboarded(); vm.saveCard(card); vm.setCardDone()
    waitForText(card.name)
    return vm
}

/** Waits until some node shows [text] (or contains it, with [substring]). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 5_000) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}

/** Every text on screen, in tree order. */
fun SemanticsNodeInteractionsProvider.screenTexts(): List<String> =
    onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

/** Software-draws the activity's decor view (Robolectric NATIVE graphics mode) into a PNG. */
fun screenshot(activity: Activity, path: String): Bitmap {
    val view = activity.window.decorView
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    val out = File(path); out.parentFile?.mkdirs()
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bmp
}
