/*
 * Drives the profile-area screens under Robolectric the way a user would. Each test opens an
 * activity or a MainActivity tab through UserActions, then types and clicks, and checks what the
 * screen shows and, through call, what the server now holds. Server-side events such as a support
 * reply, a paid deposit, a declared result or a forced update are made on the StubApiServer object
 * between screen steps. Network answers arrive on other threads, so any check that needs one sits
 * inside waitUntil. Checks made straight after click rely only on main-thread work.
 */
package com.cysavik.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.cysavik.app.TestSupport.app
import com.cysavik.app.TestSupport.click
import com.cysavik.app.TestSupport.next
import com.cysavik.app.TestSupport.texts
import com.cysavik.app.TestSupport.waitUntil
import com.cysavik.app.UserActions.call
import com.cysavik.app.UserActions.text
import com.cysavik.app.UserActions.toast
import com.cysavik.app.UserActions.type
import com.cysavik.app.ui.account.BankDetailsActivity
import com.cysavik.app.ui.auth.LoginActivity
import com.cysavik.app.ui.main.MainActivity
import com.cysavik.app.ui.profile.ChangeMpinActivity
import com.cysavik.app.ui.profile.NotificationsActivity
import com.cysavik.app.ui.system.AppUpdateActivity
import com.cysavik.app.util.AppUpdateManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubApiServer
import java.io.File
import java.time.Duration

/** Support chat, notifications, profile, bank details, MPIN and app updates. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var server: StubApiServer

    @Before fun setUp() { server = UserActions.start() }
    @After fun tearDown() = UserActions.stop(server)

    @Test fun supportChatSendsAndShowsRepliesOnRefresh() {
        val main = UserActions.main(R.id.tabSupport)
        waitUntil { main.findViewById<View>(R.id.tvEmpty).isShown }
        click(main, R.id.btnSend)
        // Asserted with no wait, right after the click's looper idle, so the empty-message refusal
        // has to happen on the main thread without a server round trip.
        assertEquals("Type a message", toast())
        type(main, R.id.etMessage to "Where is my deposit?")
        click(main, R.id.btnSend)
        waitUntil { "Where is my deposit?" in texts(main) }
        // Adds a message to this mobile's chat on the server that is not marked as from the user;
        // the screen is not told, so it only appears through the screen's own reload.
        server.replyAsSupport("9876543210", "It is credited now.")
        // Moves the paused main looper's clock ten seconds ahead, so delayed work the chat screen
        // has posted falls due; waitUntil alone advances only 20 ms per pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil { "It is credited now." in texts(main) }
        // The reply row carries the sender label and the creation stamp the server took from its
        // clock.
        assertTrue("Support · 2024-05-03 09:00:00" in texts(main))
    }

    @Test fun notificationsShowTheUsersNewsFirst() {
        // The user's first deposit, so it earns the first-deposit percentage: 500 × 10 / 100 =
        // ₹50. The server also files a personal Deposit successful notice.
        server.completeDeposit(call { createDeposit(500.0) }.body()!!.data!!.orderId!!)
        val a = UserActions.open(NotificationsActivity::class.java)
        waitUntil { "Deposit successful" in texts(a) }
        // The server lists the user's own notices, newest first, ahead of its fixed general list.
        // Message and time share one TextView, joined by a newline, and the first two entries are
        // Back and the screen title.
        assertEquals(listOf("Back", "Notifications", "Deposit successful", "₹500.00 added to your wallet with a ₹50.00 bonus.\n2024-05-03 09:00:00",
            "Starline is live"), texts(a).take(5))
    }

    @Test fun profileTabShowsServerFiguresAndEditsProfile() {
        // A 100-point jodi on gali game 1 with session "-", the only session non-main games offer.
        // Declaring 45 makes it a win, paid at 96 per point going by the 9,600 expected below.
        call { placeBet("gali", 1, "jodi", "-", "45", 100) }
        server.declareResult("gali", 1, "45")
        val main = UserActions.main(R.id.tabProfile)
        waitUntil { text(main, R.id.tvUserId) == "#1" }
        // Balance is the starting 1,000 − 100 staked + 9,600 won = 10,500, and spend is the 100
        // staked. 4,900 to go means the next level starts at 5,000 of spend.
        assertEquals(listOf("Test User", "9876543210", "₹9,600.00", "₹100.00", "Next level: Silver", "To go: ₹4,900.00", "₹10,500.00"),
            listOf(R.id.tvName, R.id.tvMobile, R.id.tvWon, R.id.tvSpend, R.id.tvLevel, R.id.tvToGo, R.id.tvBal).map { text(main, it) })
        // Puts a wrong name in prefs first so the test can tell that the edit screen fills from
        // the server and that a save writes the new name back to prefs.
        app.prefs.userName = "Stale"
        click(main, R.id.tileEdit)
        val edit = next(main)
        waitUntil { text(edit, R.id.etName) == "Test User" }
        type(edit, R.id.etName to "Ravi Kumar", R.id.etEmail to "ravi")
        click(edit, R.id.btnSave)
        // An email without @ is refused with the same message the server's profile_update gives,
        // and the screen stays open.
        waitUntil { toast() == "Enter a valid email address" }
        type(edit, R.id.etEmail to "ravi@mail.in")
        click(edit, R.id.btnSave)
        // Finishing is the sign of a successful save; after it the server copy and prefs are
        // compared.
        waitUntil { edit.isFinishing }
        val u = call { profileMe() }.body()!!.data!!.user!!
        assertEquals(listOf("Ravi Kumar", "ravi@mail.in", "Ravi Kumar"), listOf(u.name, u.email, app.prefs.userName))
    }

    @Test fun bankDetailsRefuseBadIfscThenSaveAndReload() {
        val a = UserActions.open(BankDetailsActivity::class.java)
        // The IFSC is too short for the four letters, a 0 and six more characters that the
        // server's pattern needs.
        type(a, R.id.etHolder to "Test User", R.id.etAccount to "123456789012", R.id.etIfsc to "SBIN12",
            R.id.etBank to "SBI", R.id.etBranch to "Fort", R.id.etUpi to "test@upi")
        click(a, R.id.btnSave)
        waitUntil { toast() == "Enter a valid IFSC code (e.g. SBIN0001234)" }
        assertFalse(a.findViewById<View>(R.id.tvSaved).isShown)
        // Lower case is accepted because the server upper-cases the IFSC before matching; the
        // reloaded screen shows it in capitals.
        type(a, R.id.etIfsc to "sbin0001234")
        click(a, R.id.btnSave)
        waitUntil { a.findViewById<View>(R.id.tvSaved).isShown }
        // A second, fresh screen must load all six fields back from the server.
        val again = UserActions.open(BankDetailsActivity::class.java)
        val ids = listOf(R.id.etHolder, R.id.etAccount, R.id.etIfsc, R.id.etBank, R.id.etBranch, R.id.etUpi)
        waitUntil { text(again, R.id.etIfsc) == "SBIN0001234" }
        assertEquals(listOf("Test User", "123456789012", "SBIN0001234", "SBI", "Fort", "test@upi"), ids.map { text(again, it) })
        // Saving again replaces the same record, since the server reuses the existing bank id;
        // only the branch changes.
        type(again, R.id.etBranch to "Andheri")
        click(again, R.id.btnSave)
        waitUntil { text(again, R.id.tvSaved) == "Saved" }
        assertEquals("Andheri", call { bankDetails() }.body()!!.data!!.branch)
    }

    @Test fun changeMpinRefusesMismatchAndWrongCurrent() {
        val a = UserActions.open(ChangeMpinActivity::class.java)
        // Fills current, new and confirm from pins[0], pins[1] and pins[2], then presses update
        // without waiting.
        fun submit(vararg pins: String) {
            type(a, R.id.etCurrent to pins[0], R.id.etNew to pins[1], R.id.etConfirm to pins[2])
            click(a, R.id.btnUpdate)
        }
        submit("1234", "5678", "5679")
        // Read without waiting, so the mismatch check runs on the screen before any request.
        assertEquals("New MPIN and confirm MPIN do not match", text(a, R.id.tvMsg))
        submit("9999", "5678", "5678")
        // Needs a wait because this refusal is the server's answer to a wrong current MPIN.
        waitUntil { text(a, R.id.tvMsg) == "Current MPIN is incorrect" }
        submit("1234", "5678", "5678")
        waitUntil { a.isFinishing }
        // The toast uses the screen's own wording, shorter than the server's success message.
        assertEquals("MPIN changed", toast())
        // Login with the old MPIN now fails and login with the new one succeeds.
        assertEquals(listOf(false, true), listOf("1234", "5678").map { call { login("9876543210", it) }.body()!!.success })
    }

    @Test fun updateScreenDownloadsApkForThePackageInstaller() {
        val a = UserActions.open(AppUpdateActivity::class.java)
        waitUntil { a.findViewById<View>(R.id.cardUpdateAvailable).isShown }
        assertEquals(listOf("v1.0.13 (build 113)", "v1.0.14 (build 114)"), listOf(R.id.tvCurrentVersion, R.id.tvNewVersionTag).map { text(a, it) })
        assertTrue(text(a, R.id.tvReleaseNotes).startsWith("• Faster result updates"))
        click(a, R.id.btnDownloadUpdateNow)
        // Robolectric's package manager starts with install requests not allowed, so the first
        // press opens the unknown-sources settings screen instead of downloading.
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        // With permission granted, the second press downloads the APK into cacheDir/apk and hands
        // it to the installer through a FileProvider content URI.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click(a, R.id.btnDownloadUpdateNow)
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "content://com.cysavik.app.fileprovider/apk/Trust777-v1.0.14.apk"),
            listOf(i.action, i.type, i.data.toString()))
        // The saved file holds the body the server returns for the APK path, which begins with PK.
        assertTrue(File(a.cacheDir, "apk/Trust777-v1.0.14.apk").readText().startsWith("PK"))
    }

    @Test fun mainUpdateDialogLaterSnoozes() {
        // AppUpdateManager is a Kotlin object, so its private isCheckInProgress flag outlives a
        // single test. Clearing it by reflection keeps a flag left set earlier from blocking the
        // check that opening MainActivity leads to.
        AppUpdateManager::class.java.getDeclaredField("isCheckInProgress").apply { isAccessible = true }.setBoolean(AppUpdateManager, false)
        UserActions.open(MainActivity::class.java)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.findViewById<TextView>(R.id.tvUpdateVersion).text.startsWith("Latest: v1.0.14 (build 114)"))
        d.findViewById<View>(R.id.btnUpdateLater).performClick()
        // Later closes the dialog at once, with no looper idle needed.
        assertFalse(d.isShowing)
        // Later also snoozes build 114, so an optional prompt for it is no longer due.
        assertFalse(app.prefs.shouldPromptOptionalUpdate(114, false))
    }

    @Test fun loginUpdatePromptLaterSnoozesAndForcedExitCloses() {
        fun prompt(): androidx.appcompat.app.AlertDialog {
            // Waits until the newest dialog is actually showing, then casts it, since the login
            // prompt is an androidx AlertDialog.
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            return ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        }
        UserActions.open(LoginActivity::class.java)
        // While the update is optional, the negative button snoozes it.
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(app.prefs.shouldPromptOptionalUpdate(114, false))
        // From now on app_config reports force_update true, and the prompt appears despite the
        // snooze set above.
        server.forceUpdate = true
        val login = UserActions.open(LoginActivity::class.java)
        // Back does not get rid of a forced prompt: a dialog is still showing afterwards, and its
        // negative button now reads Exit.
        prompt().onBackPressed()
        val exit = prompt().getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Exit", exit.text)
        exit.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(login.isFinishing)
    }
}
