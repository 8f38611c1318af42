/*
 * Tests the plain rules of AppPrefs, FormValidation and LocaleHelper against the app instance's
 * prefs under Robolectric, with no server. Each local helper writes a value and reads the result
 * back, so every assertion states one rule as input → result.
 */
package com.cysavik.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cysavik.app.TestSupport.app
import com.cysavik.app.data.prefs.AppPrefs.Companion.LIVE_API_BASE
import com.cysavik.app.util.FormValidation
import com.cysavik.app.util.LocaleHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the screens rest on: AppPrefs, FormValidation, LocaleHelper.normalize. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val prefs get() = app.prefs

    @Test fun baseUrlRules() {
        // The getter turns loopback addresses, private LAN addresses and blank input into
        // LIVE_API_BASE. Any other address is trimmed of spaces and given a trailing slash.
        fun read(stored: String): String { prefs.baseUrl = stored; return prefs.baseUrl }
        assertEquals(LIVE_API_BASE, read("http://127.0.0.1:8080/"))
        assertEquals(LIVE_API_BASE, read("http://192.168.1.20/api"))
        assertEquals("http://live-host.example:5000/", read(" http://live-host.example:5000 "))
        assertEquals(LIVE_API_BASE, read(""))
        // ensureLiveBaseUrl replaces a stored legacy or localhost address with LIVE_API_BASE and
        // keeps any other address.
        fun ensured(stored: String): String { prefs.baseUrl = stored; prefs.ensureLiveBaseUrl(); return prefs.baseUrl }
        assertEquals(LIVE_API_BASE, ensured("https://legacy-host.example/"))
        assertEquals(LIVE_API_BASE, ensured("http://localhost:8080/"))
        assertEquals("http://live-host.example:5000/", ensured("http://live-host.example:5000/"))
    }

    @Test fun optionalUpdateSnooze() {
        // force prompts regardless of version; without force, version code 0 gives no prompt.
        assertTrue(prefs.shouldPromptOptionalUpdate(0, force = true))
        assertFalse(prefs.shouldPromptOptionalUpdate(0, force = false))
        // Snoozing is per version code: 12 stays quiet, while the newer 13 prompts.
        prefs.snoozeOptionalUpdate(12)
        assertFalse(prefs.shouldPromptOptionalUpdate(12, force = false))
        assertTrue(prefs.shouldPromptOptionalUpdate(13, force = false))
        // The snooze lasts 24 h (86,400,000 ms). The lower bound leaves 400 s for time spent
        // inside the test.
        assertTrue(prefs.updateSnoozeUntil - System.currentTimeMillis() in 86_000_000L..86_400_000L)
        // Moving the end back 24 h expires the snooze, so 12 prompts again.
        prefs.updateSnoozeUntil -= 86_400_000L
        assertTrue(prefs.shouldPromptOptionalUpdate(12, force = false))
    }

    @Test fun clearSessionKeepsDeviceChoices() {
        prefs.saveSession("t", "N", "9876543210", "5.00")
        prefs.rememberMobile = "9876543210"
        prefs.appLanguage = "mr"
        prefs.biometricLockEnabled = true
        // clearSession logs out, turns the biometric lock off, drops the mobile and resets the
        // balance text to 0.00. It keeps the remembered mobile and the language.
        prefs.clearSession()
        assertFalse(prefs.isLoggedIn || prefs.biometricLockEnabled)
        assertNull(prefs.userMobile)
        assertEquals("0.00", prefs.balanceText)
        assertTrue(prefs.rememberMobile == "9876543210" && prefs.appLanguage == "mr")
    }

    @Test fun formValidationAndLocale() {
        val et = EditText(app)
        val err = TextView(app)
        // Sets the text and runs the rule. et and err are shared, so each assertion sees the state
        // the last check left.
        fun check(rule: (EditText, TextView) -> Boolean, s: String): Boolean { et.setText(s); return rule(et, err) }
        // An inner space is not trimmed away, so this fails and shows the error TextView with
        // err_mobile_invalid.
        assertFalse(check(FormValidation::mobile, "98765 4321"))
        assertEquals(View.VISIBLE, err.visibility)
        assertEquals(app.getString(R.string.err_mobile_invalid), err.text.toString())
        // Outer spaces are trimmed. Success hides the error view (GONE) and clears the field's own
        // error.
        assertTrue(check(FormValidation::mobile, " 9876543210 "))
        assertEquals(View.GONE, err.visibility)
        assertNull(et.error)
        // The second check runs only because the first returns false, so the field error read next
        // is the one set for 12345, which is too long.
        assertFalse(check(FormValidation::mpin, "12a4") || check(FormValidation::mpin, "12345"))
        assertEquals(app.getString(R.string.err_mpin_invalid), et.error.toString())
        // Four digits with a leading zero pass, so the MPIN is checked as text, not as a number.
        assertTrue(check(FormValidation::mpin, "0123"))
        // normalize drops a region after - or _, lowercases and trims. An unsupported code, an
        // empty string and null all fall back to en.
        assertEquals(listOf("hi", "mr", "te", "en", "en", "en"),
            listOf("hi-IN", "MR_in", " te ", "fr", "", null).map(LocaleHelper::normalize))
    }
}
