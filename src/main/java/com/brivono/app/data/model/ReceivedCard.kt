/*
 * Holds one received card: profile text, style and animation keys, per-field visibility flags, and
 * receipt metadata.
 */
package com.brivono.app.data.model

/**
 * Every property has a default, so the class can be built with no arguments. timestamp is read
 * from the clock in epoch milliseconds each time an instance is constructed.
 */
data class ReceivedCard(
    val deviceId: String = "",
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val telegramId: String = "",
    val instagramId: String = "",
    val website: String = "",
    val tagline: String = "",
    val themeColorHex: String = "#6C63FF",
    val cardStyleId: String = "aurora",
    val entryStyle: String = "slide",
    val phoneVisible: Boolean = true,
    val emailVisible: Boolean = true,
    val telegramVisible: Boolean = true,
    val instagramVisible: Boolean = true,
    val websiteVisible: Boolean = true,
    val verified: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val transferMethod: String = "QR"
)
