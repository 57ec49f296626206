/*
 * Pairs a permission string with the title, reason and icon shown for it.
 */
package com.brivono.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class PermInfo(
    val permission: String,
    val title: String,
    val reason: String,
    val icon: ImageVector,
)
