package com.brivono.app.data.model

/**
 * Rich digital identity card.
 * All fields optional.
 */
data class UserCard(
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val telegramId: String = "",
    val instagramId: String = "",
    val website: String = "",
    val profileImageUri: String = "",
    val tagline: String = "",
    val themeColorHex: String = "#6C63FF",
    val cardStyleId: String = "aurora",
    val entryStyle: String = "slide",
    val phoneVisible: Boolean = true,
    val emailVisible: Boolean = true,
    val telegramVisible: Boolean = true,
    val instagramVisible: Boolean = true,
    val websiteVisible: Boolean = true,
    val verified: Boolean = false
)
