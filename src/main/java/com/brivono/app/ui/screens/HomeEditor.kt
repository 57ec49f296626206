/*
 * Lets the user edit the home background on a local draft and commit it only on Save. The draft is
 * seeded from MainViewModel.homeSettings. Each control replaces it with a copy, and the
 * HomeBackground preview redraws from it. Save hands the draft to saveHome and then navigates
 * back, while the back arrow leaves without saving. Picking a colour switches the draft to the
 * gradient, and picking an image switches it to the wallpaper.
 */
package com.brivono.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivono.app.ui.theme.SC
import com.brivono.app.viewmodel.MainViewModel

@Composable
fun HomeEditorScreen(vm: MainViewModel, onBack: () -> Unit) {
    val saved by vm.homeSettings.collectAsStateWithLifecycle()
    // Keying remember on saved resets the draft whenever the saved settings change, so any unsaved
    // edits are dropped. Plain remember does not survive a configuration change, so after rotation
    // the draft is reseeded from saved.
    var home by remember(saved) { mutableStateOf(saved) }
    // The picker callback sets the type and the URI in one copy, so the draft never holds "image"
    // without the newly chosen URI.
    val pickWallpaper = rememberImagePicker { home = home.copy(wallpaperType = "image", wallpaperUri = it) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Home Screen", color = SC.onSurface, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = SC.onSurface) } },
                actions = {
                    TextButton(onClick = { vm.saveHome(home); onBack() }) { Text("Save", color = SC.primary, fontWeight = FontWeight.Bold) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SC.bg, titleContentColor = SC.onSurface)
            )
        },
        containerColor = SC.bg
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Preview of the background, drawn as home draws it.
            HomeBackground(home, Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(20.dp)))

            // Picking a colour goes back to the gradient.
            SectionTitle("GRADIENT TOP")
            // Each swatch pick writes the colour and forces the type to "gradient" but keeps
            // wallpaperUri. The earlier image therefore stays in the draft, and saved settings,
            // without being drawn.
            ColorSwatches("Start", home.gradientStartHex) { home = home.copy(gradientStartHex = it, wallpaperType = "gradient") }
            SectionTitle("GRADIENT BOTTOM")
            ColorSwatches("End", home.gradientEndHex) { home = home.copy(gradientEndHex = it, wallpaperType = "gradient") }

            SectionTitle("WALLPAPER")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = pickWallpaper) { Text("Choose Image", color = SC.primary) }
                // Use Gradient is offered only while the draft type is "image". It flips the type
                // back and leaves the URI as it was, so Choose Image is the only way to set a new
                // one.
                if (home.wallpaperType == "image") {
                    TextButton(onClick = { home = home.copy(wallpaperType = "gradient") }) { Text("Use Gradient", color = SC.muted) }
                }
            }
        }
    }
}
