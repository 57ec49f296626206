/*
 * Holds the route strings that navigation calls use to name each screen.
 */
package com.brivono.app

/**
 * These are compile-time constants, so calls such as nav.navigate(Routes.QR_SHOW) share one
 * spelling instead of repeating string literals.
 */
object Routes {
    const val HOME        = "home"
    const val SETTINGS    = "settings"
    const val CARD_EDITOR = "card_editor"
    const val HOME_EDITOR = "home_editor"
    const val QR_SHOW     = "qr_show"
    const val QR_SCAN     = "qr_scan"
    const val NFC_WRITE   = "nfc_write"
    const val NEARBY      = "nearby"
    const val CONNECTIONS = "connections"
    const val PRIVACY     = "privacy"
    const val CARD_POPUP  = "card_popup"
    const val WELCOME     = "welcome"
    const val ONBOARDING  = "onboarding"
    const val SETUP       = "setup"
    const val RESTORE     = "restore"
}
