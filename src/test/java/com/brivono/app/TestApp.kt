package com.brivono.app

import android.app.Application
import androidx.lifecycle.ViewModelProvider

/**
 * Robolectric's application for every test (robolectric.properties). AndroidX keeps the first
 * Application in a static view-model factory; dropping it lets each test's MainViewModel use that
 * test's own data, not an earlier test's.
 */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
