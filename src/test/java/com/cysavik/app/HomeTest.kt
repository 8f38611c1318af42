/*
 * Covers the home tab of MainActivity and the helpers it relies on. UiStateViews supplies the
 * error panel texts for each failure, and WalletBalance handles balance storage and rupee
 * formatting. The home test first makes the server clock throw, so the load fails and shows the
 * error state. It then restores the clock and retries, checking the skeleton, the market cards,
 * the search filter with its empty state, the market dialog and the intent each card or button
 * starts. The other two tests call the helpers directly on an inflated view or on prefs, with no
 * screen.
 */
package com.cysavik.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysavik.app.TestSupport.app
import com.cysavik.app.TestSupport.texts
import com.cysavik.app.TestSupport.waitUntil
import com.cysavik.app.databinding.ViewStateErrorBinding
import com.cysavik.app.ui.main.MainActivity
import com.cysavik.app.util.RealtimeResultsWatcher
import com.cysavik.app.util.UiStateViews
import com.cysavik.app.util.WalletBalance
import com.cysavik.app.util.WalletBalancePoller
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.Response
import stubs.server.StubApiServer
import java.net.ConnectException
import java.time.LocalDate

/** The home tab, and the error-message and balance rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Nullable because only the first test starts a server; tearDown stops it only when one was
     * set.
     */
    private var server: StubApiServer? = null

    @After fun tearDown() {
        WalletBalancePoller.stop(); RealtimeResultsWatcher.stop(); server?.stop()
    }

    @Test fun homeTabShowsServerMarketsAndOpensTheirScreens() {
        val s = TestSupport.startServer().also { server = it }
        TestSupport.loginAs(s)
        // Snoozed for the largest possible value so an optional update prompt stays off the home
        // screen.
        app.prefs.snoozeOptionalUpdate(Int.MAX_VALUE)
        // A clock that throws makes the server's requests fail, and the home tab shows this as a
        // 500 error.
        s.clock = { error("database down") }
        val main = TestSupport.open(MainActivity::class.java)
        fun v(id: Int) = main.findViewById<View>(id)
        val list = v(R.id.marketsList) as ViewGroup
        fun cards() = (0 until list.childCount).map { list.getChildAt(it) }
        // Reads the next started intent as its short class name, or as its data URI when it has no
        // component. Whichever listed extras are present follow, in list order.
        fun opened() = shadowOf(main).nextStartedActivity.let { i ->
            listOf(i.component?.shortClassName ?: i.dataString) + listOf("kind", "type", "game_id", "game_name", "default_bet_on")
                .mapNotNull { k -> i.extras?.get(k)?.let { "$k=$it" } }
        }
        waitUntil { v(R.id.stateError).visibility == View.VISIBLE }
        assertEquals(listOf("⚠", "Couldn't load", "Server error (500). Please try again later.", "Retry"), texts(v(R.id.stateError)))

        s.clock = { LocalDate.now().atTime(12, 0) }
        v(R.id.stateError).findViewById<View>(R.id.btnStateAction).performClick()
        // Retry shows the skeleton right away, before the reload returns.
        assertEquals(View.VISIBLE, v(R.id.stateSkeleton).visibility)
        waitUntil { cards().size == 4 }
        assertEquals("Welcome to Trust 777.", (v(R.id.tvNotice) as TextView).text.take(21))
        val banners = v(R.id.rvBanners) as RecyclerView
        assertEquals(2, banners.adapter!!.itemCount)
        // Banner images load asynchronously, so the test waits until both laid-out image views
        // have a drawable.
        waitUntil { banners.childCount == 2 && (0 until 2).all { (banners.getChildAt(it) as ImageView).drawable != null } }
        // At noon Kalyan Morning (10:00–11:00 AM) is closed and the other three markets are
        // running.
        assertEquals(listOf("Kalyan Morning|Closed", "Milan Day|Running Now", "Kalyan|Running Now", "Main Bazar Night|Running Now"),
            cards().map { "${it.findViewById<TextView>(R.id.tvMarketName).text}|${it.findViewById<TextView>(R.id.tvStatusBadge).text}" })

        val search = v(R.id.etMarketSearch) as EditText
        search.setText("kalyan")
        // The search ignores case, so "kalyan" matches Kalyan Morning and Kalyan, which gives 2
        // cards and the hint "2 markets found".
        assertEquals(2, cards().size)
        assertEquals("2 markets found", (v(R.id.tvMarketSearchHint) as TextView).text)
        search.setText("zzz")
        val empty = v(R.id.stateEmpty)
        // Only the title and button texts are compared; any other text in the empty state is
        // ignored.
        assertEquals(listOf("No markets found", "Clear search"), texts(empty).filter { it.endsWith("found") || it.startsWith("Clear") })
        empty.findViewById<View>(R.id.btnStateAction).performClick()
        // Clear search restores all four cards.
        assertEquals(4, cards().size)

        // A closed market's card opens a details dialog. A running market's card (Milan Day)
        // instead opens SubgamesActivity with default_bet_on=open.
        cards()[0].performClick()
        val dlg = ShadowDialog.getLatestDialog()
        assertEquals("Kalyan Morning", dlg.findViewById<TextView>(R.id.tvMcName).text)
        assertEquals("10:00 AM – 11:00 AM", dlg.findViewById<TextView>(R.id.tvMcTimes).text)
        cards()[0].findViewById<View>(R.id.btnChart).performClick()
        assertEquals(listOf(".ui.content.ChartDetailActivity", "type=main", "game_id=1", "game_name=Kalyan Morning"), opened())
        cards()[1].performClick()
        assertEquals(listOf(".ui.play.SubgamesActivity", "game_id=2", "game_name=Milan Day", "default_bet_on=open"), opened())
        v(R.id.cardStarline).performClick()
        assertEquals(listOf(".ui.special.SpecialListActivity", "kind=starline"), opened())
        v(R.id.cardWhatsapp).performClick()
        assertEquals(listOf("https://wa.me/919800000777"), opened())
        v(R.id.btnAddMoney).performClick()
        assertEquals(listOf(".ui.wallet.DepositActivity"), opened())
        v(R.id.btnWithdraw).performClick()
        assertEquals(listOf(".ui.wallet.WithdrawActivity"), opened())
    }

    @Test fun httpErrorMessagesPerCase() {
        val v = ViewStateErrorBinding.inflate(LayoutInflater.from(app))
        var retries = 0
        // Binds the panel for one case and returns "title: body". The retry lambda counts button
        // presses.
        fun shown(res: Response<*>? = null, e: Throwable? = null, custom: String? = null): String {
            UiStateViews.bindHttpError(v.root, res, e, custom) { retries++ }
            return "${v.tvStateTitle.text}: ${v.tvStateBody.text}"
        }
        // The error bodies are empty, so each message comes from the status code alone or from
        // custom.
        fun err(code: Int) = Response.error<Any>(code, "".toResponseBody())
        assertEquals(listOf("No connection: No internet connection. Check your network and try again.",
            "Couldn't load: Not found.", "Couldn't load: Server error (503). Please try again later.",
            "Couldn't load: Market is closed"),
            listOf(shown(e = ConnectException()), shown(err(404)), shown(err(503)), shown(err(400), custom = "Market is closed")))
        v.btnStateAction.performClick()
        // One press after four binds counts one retry.
        assertEquals(1, retries)
    }

    @Test fun walletBalanceIsStoredCleanAndShownWithOneRupeeSign() {
        val p = app.prefs
        // The rupee sign and space are dropped before storing, and the later null publish leaves
        // the stored value unchanged.
        WalletBalance.publish("₹ 1,250.00", p)
        WalletBalance.publish(null, p)
        assertEquals("1,250.00", p.balanceText)
        assertEquals("₹1,250.00", WalletBalance.formatRupee(WalletBalance.current(p)))
        // formatRupee adds no second sign to text that already has one.
        assertEquals("₹5.00", WalletBalance.formatRupee("₹5.00"))
        p.balanceText = "₹"
        // A stored value with no digits reads back as 0.00.
        assertEquals("0.00", WalletBalance.current(p))
    }
}
