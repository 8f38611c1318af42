/*
 * Drives a fresh launch through SplashActivity against a StubApiServer and checks the path to
 * login. The first screen started must be LanguageSelectActivity. Pressing Continue must lead to
 * LoginActivity and store English as the chosen language. Each screen it reaches has its texts
 * printed, so the run log shows what the user would see.
 */
package com.cysavik.app

import android.app.Activity
import com.cysavik.app.TestSupport.next
import com.cysavik.app.TestSupport.waitUntil
import com.cysavik.app.ui.auth.LoginActivity
import com.cysavik.app.ui.content.LanguageSelectActivity
import com.cysavik.app.ui.splash.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubApiServer

/** The app's start (README): launcher → language on first run → Continue → login. Prints each screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Assigned inside the test itself, and tearDown stops it after each test.
     */
    private lateinit var server: StubApiServer

    @After fun tearDown() = server.stop()

    private fun show(screen: Activity) {
        println("Screen: ${screen.javaClass.simpleName}")
        TestSupport.texts(screen).forEach { println("  | $it") }
    }

    @Test fun firstRunLandsOnLanguageThenLogin() {
        server = TestSupport.startServer()
        val splash = TestSupport.open(SplashActivity::class.java)
        // The splash starts its next screen asynchronously, so the test waits until a started
        // activity is pending before calling next(splash).
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        val language = next(splash)
        show(language)
        assertTrue(language is LanguageSelectActivity)

        TestSupport.click(language, R.id.btnContinue)
        val login = next(language)
        show(login)
        assertTrue(login is LoginActivity)
        // Continue saves both the selected flag and "en" even though no language row was tapped.
        assertTrue(TestSupport.app.prefs.languageSelected)
        assertEquals("en", TestSupport.app.prefs.appLanguage)
    }
}
