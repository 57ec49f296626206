/*
 * Holds the DataStore preference keys for the user card, home settings, onboarding and card flags,
 * connections and app PIN, so reads and writes use the same names.
 */
package com.brivono.app.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal object PK {
    val USER_CARD = stringPreferencesKey("user_card")
    val HOME = stringPreferencesKey("home_settings")
    val ONBOARDED = booleanPreferencesKey("is_onboarded")
    val CARD_DONE = booleanPreferencesKey("card_done")
    val CONNS = stringPreferencesKey("connections")
    val APP_PIN = stringPreferencesKey("app_pin")
}
