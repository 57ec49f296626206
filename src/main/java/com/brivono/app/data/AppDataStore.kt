package com.brivono.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

private val stores = HashMap<String, DataStore<Preferences>>()

/**
 * The app's one Preferences DataStore. DataStore allows a single instance per file, so it is made
 * once per data file and shared by every LocalStorage.
 */
fun getDataStore(ctx: Context): DataStore<Preferences> = synchronized(stores) {
    val file = ctx.applicationContext.preferencesDataStoreFile("brivono")
    stores.getOrPut(file.path) { PreferenceDataStoreFactory.create { file } }
}
