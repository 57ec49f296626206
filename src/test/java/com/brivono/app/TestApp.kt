package com.brivono.app

import android.app.Application
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.lifecycle.ViewModelProvider

/**
 * Robolectric's application for every test (robolectric.properties). AndroidX keeps the first
 * Application in a static view-model factory; dropping it lets each test's MainViewModel use that
 * test's own data, not an earlier test's. The empty store file keeps a test's reads clear of
 * DataStore's race between a first read and the write that creates the file.
 */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        preferencesDataStoreFile("brivono").apply { parentFile?.mkdirs(); createNewFile() }
    }
}
