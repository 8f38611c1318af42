/*
 * Drives bet placement end to end against a StubApiServer whose clock is fixed at 09:00. Each bet
 * picks a market, taps a bet type, fills digits and points and presses Place Bet. The test then
 * checks the toast, the balance on both the play screen and the main header, and the bids tab.
 * UserActions holds the shared setup, clock control and teardown, plus small UI helpers that
 * several test classes use. Refusals are read from tvError after each attempt, and the server's
 * state is confirmed through direct ApiService calls that go around the screens.
 */
package com.cysavik.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.cysavik.app.TestSupport.app
import com.cysavik.app.TestSupport.click
import com.cysavik.app.TestSupport.next
import com.cysavik.app.TestSupport.open
import com.cysavik.app.TestSupport.texts
import com.cysavik.app.TestSupport.waitUntil
import com.cysavik.app.data.api.ApiService
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.ui.main.MainActivity
import com.cysavik.app.ui.play.SubgamesActivity
import com.cysavik.app.util.RealtimeResultsWatcher
import com.cysavik.app.util.WalletBalancePoller
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.StubApiServer
import java.time.LocalDateTime

/** Shared by the betting, profile and wallet tests: a logged-in user at 09:00 on the stand-in server, and user actions. */
internal object UserActions {
    /**
     * The clock is set before logging in, so login and every later request see 09:00. The server
     * is returned so callers can move the clock later.
     */
    fun start(balance: Double = 1000.0): StubApiServer = TestSupport.startServer().also {
        at(it, 9)
        TestSupport.loginAs(it, balance = balance)
    }
    /**
     * Replaces the server clock with a fixed time on one day. Later calls overwrite it, which is
     * how tests move through market hours: for example, 10:30 closes the open session and 11:30
     * closes the market.
     */
    fun at(s: StubApiServer, h: Int, m: Int = 0) { s.clock = { LocalDateTime.of(2024, 5, 3, h, m) } }
    /**
     * Both pollers are objects that outlive any one test's activities, so they are stopped along
     * with the server.
     */
    fun stop(s: StubApiServer) { WalletBalancePoller.stop(); RealtimeResultsWatcher.stop(); s.stop() }
    /**
     * Blocks on a suspend ApiService call made with the app's stored prefs, so tests can read or
     * change server state without going through a screen.
     */
    fun <T> call(f: suspend ApiService.() -> T) = runBlocking { RetrofitClient.api(app.prefs).f() }
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun type(a: Activity, vararg idText: Pair<Int, String>) = idText.forEach { a.findViewById<EditText>(it.first).setText(it.second) }
    /**
     * Int extras stay Int and every other value is stored through toString(). For example,
     * "game_id" to 1 is put as an Int and "game_name" as a String.
     */
    fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, Any>): T =
        open(cls, Intent(app, cls).apply { extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v.toString()) } })
    /**
     * Opens MainActivity, then switches to the given tab by clicking it.
     */
    fun main(tab: Int): MainActivity = open(MainActivity::class.java).also { click(it, tab) }

    /** Clicks [id] (or the row) in the first child of list [listId] that shows [text]. */
    fun tap(a: Activity, listId: Int, text: String, id: Int = View.NO_ID) {
        val list = a.findViewById<ViewGroup>(listId)
        // Rows can bind after their data arrives, so wait for a row with the text before taking
        // the first row that shows it.
        waitUntil { (0 until list.childCount).any { text in texts(list.getChildAt(it)) } }
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }
        (if (id == View.NO_ID) row else row.findViewById(id)).performClick()
        // Runs pending main-looper work so the click's effects are visible to the caller's next
        // step.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Betting on main, starline and gali markets, the bids tab, and the server's refusals. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class BettingTest {
    private lateinit var server: StubApiServer

    @Before fun setUp() { server = UserActions.start() }
    @After fun tearDown() = UserActions.stop(server)

    /**
     * Taps the bet type row, fills both fields and presses Place Bet. Callers then wait for the
     * toast, the balance or the error text.
     */
    private fun bet(play: Activity, type: String, digits: String, points: String) {
        UserActions.tap(play, R.id.rvTypes, type)
        UserActions.type(play, R.id.etDigits to digits, R.id.etPoints to points)
        click(play, R.id.btnPlaceBet)
    }

    @Test fun betOnMainMarketFromHomeCardReachesBidsTab() {
        val main = UserActions.main(R.id.tabHome)
        UserActions.tap(main, R.id.marketsList, "Kalyan Morning", R.id.btnPlay)
        // The play screen is captured first. Main is then switched to its bids tab, so the bet
        // placed later must reach a bids list that is already showing.
        val play = next(main)
        click(main, R.id.tabBids)
        // The tab is empty before the bet, so seeing "50 pts" later proves the list refreshed on
        // its own.
        waitUntil { "No bids yet" in texts(main) }
        bet(play, "Single Panna", "123", "50")
        waitUntil { "50 pts" in texts(main) }
        assertEquals("Bid placed successfully", UserActions.toast())
        // A balance of 1000 minus the 50-point bet gives ₹950.00 on both screens.
        assertEquals("₹950.00", UserActions.text(play, R.id.tvBalance))
        assertEquals("₹950.00", UserActions.text(main, R.id.tvHeaderBalance))
        assertEquals("Kalyan Morning", UserActions.text(play, R.id.tvTitle))
        assertTrue(texts(main).any { it.startsWith("Single Panna · open · Digits 123") })
    }

    @Test fun betOnStarlineSlotAndGaliMarketFromHomeCards() {
        val main = UserActions.main(R.id.tabHome)
        waitUntil { "Kalyan Morning" in texts(main) }
        // Each case lists the kind, the list row text, the bet type, the digits, the balance after
        // a 10-point bet, the title and the subtitle. Balances build on each other: 1000 − 10 =
        // 990 after the starline bet, then 980 after the gali bet.
        for (c in listOf(
            listOf("starline", "10:00 AM", "Single Digit", "5", "₹990.00", "Starline 10:00 AM", "10:00 AM"),
            listOf("gali", "Faridabad", "Jodi", "45", "₹980.00", "Faridabad", "06:00 PM"),
        )) {
            val card = main.findViewById<View>(if (c[0] == "gali") R.id.cardGali else R.id.cardStarline)
            assertTrue(card.isShown)
            card.performClick()
            val list = next(main)
            assertEquals(c[0], list.intent.getStringExtra("kind"))
            UserActions.tap(list, R.id.rvList, c[1], R.id.btnPlay)
            val play = next(list)
            bet(play, c[2], c[3], "10")
            waitUntil { UserActions.text(play, R.id.tvBalance) == c[4] }
            assertEquals(c[5] to c[6], UserActions.text(play, R.id.tvTitle) to UserActions.text(play, R.id.tvSubtitle))
            // Starline and gali play screens hide the open/close session choice, which matches the
            // "-" session in the server's bids below.
            assertEquals(View.GONE, play.findViewById<View>(R.id.rgSession).visibility)
        }
        val bids = UserActions.call { bids() }.body()!!.data!!.bids!!
        // The server returns the newer gali bid first.
        assertEquals(listOf("Faridabad Jodi 45 -", "Starline 10:00 AM Single Digit 5 -"),
            bids.map { "${it.gameName} ${it.betType} ${it.digits} ${it.session}" })
    }

    @Test fun bidsTabListsNewestFirstWithStatus() {
        // Both bids are placed through the API before the screen opens, gali first, so the
        // main-market bid is the newer one.
        UserActions.call { placeBet("gali", 1, "jodi", "-", "45", 10) }
        UserActions.call { placeBet("main", 2, "single", "open", "7", 20) }
        val main = UserActions.main(R.id.tabBids)
        waitUntil { "20 pts" in texts(main) }
        // Declaring the gali result as that bid's own digits makes it a win, and Refresh makes the
        // tab reload.
        server.declareResult("gali", 1, "45")
        click(main, R.id.btnRefresh)
        waitUntil { "Won" in texts(main) }
        val t = texts(main)
        // Newest first means the pending Milan Day bid (game 2) comes before the Gali bid marked
        // Won. The message prints all the texts if the order fails.
        assertTrue(t.toString(), t.indexOf("Milan Day") < t.indexOf("Gali") && t.indexOf("Pending") < t.indexOf("Won"))
    }

    @Test fun serverRefusalsShowOnPlayScreen() {
        val play = UserActions.open(SubgamesActivity::class.java, "game_id" to 1, "game_name" to "Kalyan Morning")
        fun refused(msg: String) = waitUntil { UserActions.text(play, R.id.tvError) == msg }
        // Each attempt replaces the previous attempt's fields. The cases are a wrong digit count,
        // an invalid panna, points below 10, and points above the 1000 balance.
        for ((type, digits, points, msg) in listOf(
            listOf("Single Digit", "12", "10", "Enter 1 digits for Single Digit"),
            listOf("Single Panna", "112", "10", "112 is not a valid Single Panna"),
            listOf("Jodi Digit", "12", "5", "Minimum bid is 10 points"),
            listOf("Jodi Digit", "12", "1500", "Insufficient balance"),
        )) { bet(play, type, digits, points); refused(msg) }
        // The last form is resubmitted after the clock moves past the open-session close and then
        // past the market close, so these refusals depend only on the server clock.
        UserActions.at(server, 10, 30)
        click(play, R.id.btnPlaceBet)
        refused("Open session is closed for today")
        UserActions.at(server, 11, 30)
        click(play, R.id.btnPlaceBet)
        refused("Market is closed")
        // Opening the screen at 11:30 shows the closed-market error on load and disables Place
        // Bet.
        val closed = UserActions.open(SubgamesActivity::class.java, "game_id" to 1)
        waitUntil { UserActions.text(closed, R.id.tvError) == "Market is closed" }
        assertFalse(closed.findViewById<View>(R.id.btnPlaceBet).isEnabled)
        // None of the refused attempts were charged, so the server balance is still 1,000.00.
        assertEquals("1,000.00", UserActions.call { walletBalance() }.body()!!.data!!.formattedBalance)
    }
}
