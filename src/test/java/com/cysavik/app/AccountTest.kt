package com.cysavik.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer
import com.cysavik.app.TestSupport.app
import com.cysavik.app.TestSupport.click
import com.cysavik.app.TestSupport.loginAs
import com.cysavik.app.TestSupport.next
import com.cysavik.app.TestSupport.open
import com.cysavik.app.TestSupport.texts
import com.cysavik.app.TestSupport.waitUntil
import com.cysavik.app.ui.account.RegisterActivity
import com.cysavik.app.ui.auth.LoginActivity
import com.cysavik.app.ui.auth.SessionExpiredActivity
import com.cysavik.app.ui.content.LanguageSelectActivity
import com.cysavik.app.ui.lock.BiometricLockActivity
import com.cysavik.app.ui.main.MainActivity
import com.cysavik.app.ui.maintenance.MaintenanceActivity
import com.cysavik.app.ui.splash.SplashActivity
import com.cysavik.app.util.RealtimeResultsWatcher
import com.cysavik.app.util.WalletBalancePoller
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubApiServer
import java.time.Duration

/** Start routing, register, login, logout and session expiry, language, app lock. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var server: StubApiServer
    private val prefs get() = app.prefs

    @Before fun setUp() { server = TestSupport.startServer() }
    @After fun tearDown() { WalletBalancePoller.stop(); RealtimeResultsWatcher.stop(); server.stop() }

    private fun started() = shadowOf(app).nextStartedActivity?.component?.className
    private fun tv(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun splash() = open(SplashActivity::class.java).also { s -> waitUntil { shadowOf(s).peekNextStartedActivity() != null } }

    @Suppress("UNCHECKED_CAST")
    private fun ctl(i: Intent) = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup()

    @Test fun returningUserStartRoutes() {
        prefs.languageSelected = true
        loginAs(server)
        splash(); assertEquals(MainActivity::class.java.name, started())
        prefs.biometricLockEnabled = true
        splash(); assertEquals(BiometricLockActivity::class.java.name, started())
        server.maintenance = true
        val m = next(splash())
        assertTrue(m is MaintenanceActivity && tv(m, R.id.tvMessage).startsWith("System Maintenance"))
        server.maintenance = false
        click(m, R.id.btnCheckAgain)
        val again = next(m)
        assertTrue(again is SplashActivity)
        waitUntil { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(BiometricLockActivity::class.java.name, started())
    }

    @Test fun registerWithSmsOtp() {
        val r = open(RegisterActivity::class.java)
        type(r, R.id.etMobile, "98765"); click(r, R.id.btnSendOtp)
        assertEquals(app.getString(R.string.err_mobile_invalid), tv(r, R.id.tvError))
        type(r, R.id.etMobile, "9123456789"); click(r, R.id.btnSendOtp)
        waitUntil { server.smsOutbox.isNotEmpty() }
        assertEquals(1, server.requests.count { it == "/api/send_otp.php" })
        type(r, R.id.etPassword, "4321"); type(r, R.id.etOtp, "000000"); click(r, R.id.btnRegister)
        waitUntil { tv(r, R.id.tvError) == "Invalid OTP" }
        type(r, R.id.etOtp, server.smsOutbox.single().text.take(6)); click(r, R.id.btnRegister)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(MainActivity::class.java.name, started())
        assertTrue(prefs.isLoggedIn && prefs.userMobile == "9123456789")
    }

    @Test fun loginRemembersMobile() {
        server.addUser("9000000001", "1234")
        val l = open(LoginActivity::class.java)
        type(l, R.id.etMobile, "9000000001"); type(l, R.id.etMpin, "9999"); click(l, R.id.btnLogin)
        waitUntil { tv(l, R.id.tvError) == "Invalid mobile number or MPIN" }
        type(l, R.id.etMpin, "1234"); click(l, R.id.btnLogin)
        waitUntil { l.isFinishing }
        assertEquals(MainActivity::class.java.name, started())
        assertTrue(prefs.isLoggedIn)
        prefs.clearSession()
        assertEquals("9000000001", tv(open(LoginActivity::class.java), R.id.etMobile))
    }

    @Test fun logoutThenExpiredSession() {
        loginAs(server)
        val token = prefs.token!!
        val main = open(MainActivity::class.java)
        click(main, R.id.btnDrawerLogout)
        waitUntil { main.isFinishing }
        assertTrue("/api/logout.php" in server.requests && !prefs.isLoggedIn)
        assertEquals(LoginActivity::class.java.name, started())
        prefs.saveSession(token, "Test User", "9876543210", "1,000.00")
        open(MainActivity::class.java)
        waitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == SessionExpiredActivity::class.java.name }
        assertFalse(prefs.isLoggedIn)
        val expired = next(main)
        click(expired, R.id.btnLoginAgain)
        assertEquals("Your session expired. Please log in again.", tv(next(expired), R.id.tvSessionExpired))
    }

    @Test fun languageChoiceShowsOnMainTabsAndDrawer() {
        loginAs(server)
        prefs.snoozeOptionalUpdate(Int.MAX_VALUE)
        fun choose(row: Int): List<String> {
            val l = open(LanguageSelectActivity::class.java)
            click(l, row); click(l, R.id.btnContinue)
            val main = next(l)
            return texts(main.findViewById(R.id.bottomNavInclude)) + boundRows(main.findViewById(R.id.rvDrawer)).flatMap { texts(it) }
        }
        val hi = choose(R.id.rowHi)
        assertTrue(prefs.appLanguage == "hi" && prefs.languageSelected)
        assertEquals("hi", app.resources.configuration.locales[0].language)
        assertTrue(hi.toString(), hi.containsAll(listOf("होम", "वॉलेट", "बोलियाँ", "सहायता", "गेम रेट", "सूचना बोर्ड", "भाषा")))
        val en = choose(R.id.rowEn)
        assertTrue(en.toString(), en.containsAll(listOf("Home", "Bids", "Support", "Game Rates", "Notice Board", "Language")) && "होम" !in en)
    }

    @Test fun appLockConfirmsAndLocksOnReturn() {
        AppInitializer.getInstance(app).initializeComponent(ProcessLifecycleInitializer::class.java)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        loginAs(server)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        click(main.get(), R.id.tabProfile); click(main.get(), R.id.tileAppLock)
        val lock = ctl(shadowOf(app).nextStartedActivity)
        val sw = lock.get().findViewById<SwitchCompat>(R.id.swBio)
        fun toggle(on: Boolean, confirm: (() -> Unit)?) { sw.isChecked = on; idle(); confirm?.invoke(); idle() }
        toggle(true) { ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled") }
        assertFalse(sw.isChecked || prefs.biometricLockEnabled)
        toggle(true) { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        assertTrue(prefs.biometricLockEnabled)
        toggle(false, null)
        assertFalse(prefs.biometricLockEnabled)
        toggle(true) { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        lock.pause().stop().destroy()
        fun returnToApp(): ActivityController<Activity> {
            shadowOf(app).clearNextStartedActivities()
            main.pause().stop(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); main.restart().resume()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(BiometricLockActivity::class.java.name, intent.component!!.className)
            return ctl(intent)
        }
        val gate = returnToApp()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle()
        assertTrue(gate.get().isFinishing)
        gate.pause().stop().destroy()
        val gate2 = returnToApp().get()
        click(gate2, R.id.btnUseLogin)
        assertEquals(LoginActivity::class.java.name, started())
        assertFalse(prefs.isLoggedIn || prefs.biometricLockEnabled)
    }
}
