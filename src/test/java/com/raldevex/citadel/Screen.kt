/*
 * Test helpers that find views on an activity's window by label, hint or type, install a signing
 * certificate on the package, wait for Obscura's result and print the screen. Every lookup walks
 * the whole view tree again on each call.
 */
package com.raldevex.citadel

import android.app.Activity
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The certificate that res/raw/citadel_signing_policy_v1 names as this app's signer. */
fun signingCertificate(): ByteArray = object {}.javaClass.getResourceAsStream("/citadel-signer.der")!!.readBytes()

/** The host's part: the installed package carries this signing certificate. */
fun installSigner(certificate: ByteArray) {
    val context = RuntimeEnvironment.getApplication()
    // Replaces the installed package's signing info in place, so later package queries see this
    // certificate.
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
        SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }
}

/**
 * Depth-first, with each parent before its children in child order; the indexes in texts() depend
 * on this order.
 */
fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())

private fun Activity.views() = window.decorView.allViews()

fun Activity.button(text: String): Button = views().filterIsInstance<Button>().first { it.text == text }
fun Activity.field(hint: String): EditText = views().filterIsInstance<EditText>().first { it.hint == hint }
/**
 * single() fails unless the screen has exactly one checkbox.
 */
fun Activity.persistentBox(): CheckBox = views().filterIsInstance<CheckBox>().single()
/** The first plain TextView shows the protection state, the second Obscura's. */
private fun Activity.texts() = views().filter { it.javaClass == TextView::class.java }.map { (it as TextView).text.toString() }
/**
 * Buttons, fields and checkboxes are TextView subclasses, so texts() leaves them out by matching
 * the exact class.
 */
fun Activity.status(): String = texts()[0]
fun Activity.obscura(): String = texts()[1]

/** Lets Obscura's worker finish and the main looper deliver its summary. */
fun awaitObscura(activity: Activity) {
    val deadline = System.currentTimeMillis() + 20_000
    // Polls in 20 ms steps for up to 20 s, idling the main looper each time so a posted result can
    // reach the view.
    while (activity.obscura().startsWith("Obscura: evaluating") && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * CheckBox is tested before Button because it is a Button subclass. Fields fall to the TextView
 * case and show their hint when empty. For example, a checked box prints as [x] with its label,
 * and a disabled button as its text in parentheses followed by disabled.
 */
fun screen(activity: Activity): String = activity.views().mapNotNull { view ->
    when (view) {
        is CheckBox -> "[${if (view.isChecked) "x" else " "}] ${view.text}"
        is Button -> "(${view.text})${if (view.isEnabled) "" else " disabled"}"
        is TextView -> view.text.ifEmpty { view.hint ?: "" }.toString()
        else -> null
    }
}.joinToString("\n")
