package com.raldevex.citadel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts Citadel as the Android host would, on Robolectric: the package is installed with its
 * signing certificate, MainActivity is launched, Obscura's evaluation is let finish and the main
 * looper delivers it; then the screen is printed. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartCitadel {
    @Test
    fun start() {
        // Installed before launch, so the evaluation sees this app's signing certificate.
        installSigner(signingCertificate())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitObscura(activity)
        // The screen is printed to standard output.
        println(screen(activity))
    }
}
