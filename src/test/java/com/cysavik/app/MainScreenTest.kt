/*
 * Exercises MainActivity as a whole against a StubApiServer with a logged-in user. The server
 * balance is 2500, while the stored balance starts at 0.00, so any larger header value must have
 * come from the server. The tests cover the header refresh, every drawer row, the bottom tabs,
 * back handling and exit, the notification permission flow over two launches, and the two
 * background pollers. deposit500 changes only the server's balance, so the screen can learn of it
 * only through a refresh or a poll. tearDown stops both pollers and restores their intervals,
 * because the last test shortens them on shared objects.
 */
package com.cysavik.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.TextView
import com.cysavik.app.TestSupport.app
import com.cysavik.app.TestSupport.waitUntil
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.ui.main.MainActivity
import com.cysavik.app.ui.system.PermissionDeniedActivity
import com.cysavik.app.util.RealtimeResultsWatcher
import com.cysavik.app.util.WalletBalancePoller
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubApiServer

/** The main screen's header, drawer, tabs, back, share, permission prompt and live refresh. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var server: StubApiServer

    @Before fun setUp() {
        server = TestSupport.startServer()
        TestSupport.loginAs(server, balance = 2500.0)
        app.prefs.balanceText = "0.00"
        app.prefs.snoozeOptionalUpdate(Int.MAX_VALUE)
    }

    @After fun tearDown() {
        WalletBalancePoller.stop(); RealtimeResultsWatcher.stop(); server.stop()
        // Restores the intervals that the live-refresh test lowers to 300 ms; the objects would
        // otherwise keep the short values for later tests.
        WalletBalancePoller.intervalMs = 30_000; RealtimeResultsWatcher.intervalMs = 15_000
    }

    private fun header(main: MainActivity) = main.findViewById<TextView>(R.id.tvHeaderBalance).text.toString()
    /**
     * Gives the simple class name of the fragment currently in fragmentContainer.
     */
    private fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.javaClass.simpleName

    /** Pays a deposit on the server, so the balance there grows by 550.00 (10% first-deposit bonus). */
    private fun deposit500() {
        val order = runBlocking { RetrofitClient.api(app.prefs).createDeposit(500.0) }.body()!!.data!!.orderId!!
        // completeDeposit must return true; otherwise a failed payment would only show up later as
        // a balance wait that never ends.
        assertTrue(server.completeDeposit(order))
    }

    @Test fun headerDrawerTabsBackAndShare() {
        val main = TestSupport.open(MainActivity::class.java)
        waitUntil { header(main) == "₹2,500.00" }
        deposit500()
        TestSupport.click(main, R.id.btnRefresh)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Refreshed" }
        // 2,500 + 550 = 3,050 once Refresh reloads the balance.
        assertEquals("₹3,050.00", header(main))

        // Cleared so the drawer loop reads only the intents its own clicks started.
        shadowOf(main).clearNextStartedActivities()
        val started = mutableListOf<Intent>()
        val got = boundRows(main.findViewById(R.id.rvDrawer)).map { row ->
            row.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Each row is recorded in one of three ways. A started activity gives its simple class
            // name plus any kind or type extra, for example "HistoryActivity:deposit". An intent
            // with no component gives its action. When nothing started, the row gives the fragment
            // now shown.
            shadowOf(main).nextStartedActivity?.also { started += it }?.let {
                it.component?.className?.substringAfterLast('.')?.plus(listOfNotNull(it.getStringExtra("kind"), it.getStringExtra("type")).joinToString("") { k -> ":$k" }) ?: it.action
            } ?: shown(main)
        }
        assertEquals(listOf("HomeFragment", "ChartsActivity", "SpecialListActivity:rates", "WalletFragment",
            "SpecialListActivity:refer", "HistoryActivity:deposit", "HistoryActivity:withdraw", "HistoryActivity:tx",
            "BidsFragment", "VideosActivity", "NotificationsActivity", "NoticeActivity", "ContactActivity",
            "SpecialListActivity:feedback", "LanguageSelectActivity", "AppUpdateActivity", "ProfileFragment",
            Intent.ACTION_CHOOSER), got)
        // The last drawer row starts a chooser. The share intent it wraps has text ending with the
        // server's download page.
        val share = started.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\n${server.baseUrl}download-app.php"))

        val tabs = listOf(R.id.tabHome, R.id.tabWallet, R.id.tabBids, R.id.tabProfile, R.id.tabSupport)
        assertEquals(listOf("HomeFragment", "WalletFragment", "BidsFragment", "ProfileFragment", "SupportFragment"),
            tabs.map { TestSupport.click(main, it); shown(main) })
        // Back from the support tab returns to home. Back from home opens an exit dialog, whose
        // confirm button finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals("HomeFragment", shown(main))
        main.onBackPressedDispatcher.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btnExitConfirm).performClick()
        assertTrue(main.isFinishing)
    }

    @Test fun notificationAskedOnceASecondDenyOpensExplainerOnce() {
        fun deny(main: MainActivity) {
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, false)
            // single() requires exactly one started activity, so each launch must ask for the
            // permission exactly once. That request is then answered with a denial.
            val req = generateSequence { shadowOf(main).nextStartedActivity }.single()
            shadowOf(main).receiveResult(req, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(POST_NOTIFICATIONS))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED)))
        }
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        deny(first.get())
        // The first launch's denial opens nothing, and pause/resume does not ask again.
        assertNull(shadowOf(first.get()).nextStartedActivity)
        first.pause().resume()
        assertNull(shadowOf(first.get()).nextStartedActivity)
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = ctl.get()
        deny(main)
        // The second launch's denial opens PermissionDeniedActivity, and a later pause/resume does
        // not open it again.
        val explainer = TestSupport.next(main) as PermissionDeniedActivity
        ctl.pause().resume()
        assertNull(shadowOf(main).nextStartedActivity)
        TestSupport.click(explainer, R.id.btnOpenSettings)
        val settings = shadowOf(explainer).nextStartedActivity
        // Open Settings goes to this app's notification settings.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test fun liveResultsAndBalanceReachTheScreenOnceAndStopOnDestroy() {
        // Shortened so several polls fit into a few seconds of idle time; tearDown restores the
        // defaults.
        RealtimeResultsWatcher.intervalMs = 300
        WalletBalancePoller.intervalMs = 300
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = ctl.get()
        // Counts how many times each of the two endpoints has been requested so far.
        fun polls() = listOf("dashboard", "wallet_balance").map { p -> server.requests.count { it == "/api/$p.php" } }
        // Both pollers must have run at least twice before the server changes below.
        waitUntil { polls().all { it >= 2 } }
        deposit500()
        waitUntil { header(main) == "₹3,050.00" }
        // This result reaches the screen only through polling, since nothing on the screen is
        // clicked.
        server.declareResult("main", 3, "146-19-360")
        waitUntil { "146-19-360" in TestSupport.texts(main) }
        ctl.pause().resume()
        fun idleFor(ms: Long) = SystemClock.uptimeMillis().let { t0 -> waitUntil { SystemClock.uptimeMillis() - t0 >= ms } }
        val n0 = polls()
        idleFor(2000)
        // Over 2 s at 300 ms, each poller made between 1 and 9 requests after pause/resume. That
        // range shows polling neither stopped nor started a second loop, which would roughly
        // double the count.
        assertTrue(polls().zip(n0) { n, m -> n - m }.all { it in 1..9 })
        ctl.pause().stop().destroy()
        // After destroy the test waits one interval for any request already in flight, then checks
        // that a further second adds none.
        idleFor(300)
        val n1 = polls()
        idleFor(1000)
        assertEquals(n1, polls())
    }
}
