/*
 * Stand-in Application for Robolectric runs (named in robolectric.properties): it installs a fresh
 * AndroidKeyStore stand-in for each run and test, as a device has its keystore before any app
 * code runs, so tests share no keys.
 */
package com.raldevex.citadel.stubs

import android.app.Application
import java.security.Security

class StubApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Security.removeProvider(AndroidKeyStoreStub.NAME)
        Security.addProvider(AndroidKeyStoreStub())
    }
}
