/*
 * Checks the content screens against a StubApiServer with the user logged in and the server clock
 * at noon of the current day. The screens are charts and chart details, the rates, refer,
 * feedback, starline and gali lists, the notice board, videos and contact. boundRows binds every
 * adapter row directly, so assertions see all rows even when the RecyclerView lays out only a few.
 * The private helpers read texts from those bound rows. Clicks are mostly checked through the next
 * started intent instead of running the target screen; screens are opened only where their own
 * content is under test.
 */
package com.cysavik.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysavik.app.TestSupport.app
import com.cysavik.app.TestSupport.click
import com.cysavik.app.TestSupport.next
import com.cysavik.app.TestSupport.open
import com.cysavik.app.TestSupport.texts
import com.cysavik.app.TestSupport.waitUntil
import com.cysavik.app.ui.content.ChartsActivity
import com.cysavik.app.ui.content.ContactActivity
import com.cysavik.app.ui.content.NoticeActivity
import com.cysavik.app.ui.content.VideosActivity
import com.cysavik.app.ui.main.MainActivity
import com.cysavik.app.ui.special.SpecialListActivity
import com.cysavik.app.ui.support.SupportFragment
import com.cysavik.app.util.RealtimeResultsWatcher
import com.cysavik.app.util.WalletBalancePoller
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubApiServer
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.CountDownLatch

/** Every row of a list, bound as RecyclerView binds it, however many fit on the screen (shared by this package's tests). */
internal fun boundRows(rv: RecyclerView): List<View> {
    // The unchecked cast lets the adapter accept any ViewHolder.
    @Suppress("UNCHECKED_CAST") val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // Each index gets a fresh holder from createViewHolder, so no views are recycled between rows
    // and the list's own children are left alone. The count comes from itemCount, so an adapter
    // with no items gives an empty list.
    return List(a.itemCount) { i -> a.createViewHolder(rv, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView }
}

/** Charts, rates, notice board, videos, contact, info lists, starline and gali lists. */
@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private lateinit var server: StubApiServer

    @Before fun setUp() {
        server = TestSupport.startServer()
        TestSupport.loginAs(server)
        // Fixed at noon of today, so starline slots and gali markets get their statuses from a
        // known time of day.
        server.clock = { LocalDate.now().atTime(12, 0) }
    }

    @After fun tearDown() {
        WalletBalancePoller.stop(); RealtimeResultsWatcher.stop(); server.stop()
    }

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.rvList)
    private fun texts(a: Activity, id: Int) = boundRows(list(a)).map { it.findViewById<TextView>(id).text.toString() }
    private fun special(kind: String) = open(SpecialListActivity::class.java, Intent(app, SpecialListActivity::class.java).putExtra("kind", kind))
    /**
     * Turns an intent into its short class name followed by its extras as key=value strings sorted
     * by key, so the order in which extras were put does not matter.
     */
    private fun extras(i: Intent) = listOf(i.component!!.shortClassName) + i.extras!!.keySet().sorted().map { "$it=${i.extras!!.get(it)}" }

    @Test fun chartTabsListGamesAndRowsOpenTheirChart() {
        val charts = open(ChartsActivity::class.java)
        fun names() = texts(charts, R.id.tvName)
        fun detail(row: Int): Activity {
            boundRows(list(charts))[row].performClick()
            // The detail screen fills rowsContainer after its request returns, so the test waits
            // for at least one row.
            return next(charts).also { d -> waitUntil { d.findViewById<ViewGroup>(R.id.rowsContainer).childCount > 0 } }
        }
        fun chart(d: Activity) = d.findViewById<ViewGroup>(R.id.rowsContainer).let { c -> (0 until c.childCount).map { texts(c.getChildAt(it)) } }
        waitUntil { names().size == 4 }
        assertEquals("KALYAN MORNING", names()[0])
        val main = detail(0)
        // Main chart rows have four columns and keep hC3 visible. Gali rows have three columns and
        // hide it.
        assertEquals(listOf(listOf("02-05-2024", "380-1", "14", "257-4"), listOf("01-05-2024", "123-6", "68", "459-8")), chart(main))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.hC3).visibility)
        click(charts, R.id.tabStarline)
        waitUntil { names().firstOrNull() == "STARLINE 10:00 AM" }
        click(charts, R.id.tabGali)
        waitUntil { names() == listOf("GALI", "DESAWAR", "FARIDABAD") }
        val gali = detail(0)
        assertEquals(listOf("02-05-2024", "27", "11:30 PM"), chart(gali)[0])
        assertEquals(View.GONE, gali.findViewById<View>(R.id.hC3).visibility)
        // A tab's answer that comes after the user moved on to another tab leaves that tab's list alone.
        val held = CountDownLatch(1)
        // Holds the server's reply to the starline chart list until the latch opens, so the main
        // tab's answer arrives first.
        server.beforeReply = { path, p -> if (path.endsWith("charts_list.php") && p["type"] == "starline") held.await() }
        click(charts, R.id.tabStarline)
        click(charts, R.id.tabMain)
        waitUntil { names().firstOrNull() == "KALYAN MORNING" }
        // Releases the held starline reply, then lets a second of uptime pass so it can arrive and
        // be ignored.
        held.countDown()
        SystemClock.uptimeMillis().let { t0 -> waitUntil { SystemClock.uptimeMillis() - t0 >= 1000 } }
        assertEquals("KALYAN MORNING", names()[0])
    }

    @Test fun ratesReferAndFeedbackListsShowTheirRows() {
        val rates = special("rates")
        // Twelve rate rows. The subtitle joins a name and its rate with a spaced middle dot.
        waitUntil { list(rates).adapter?.itemCount == 12 }
        assertTrue(texts(rates, R.id.tvSubName).containsAll(listOf("Single Digit  ·  10 ka 95", "Gali Jodi  ·  10 ka 960")))
        for ((kind, title) in listOf("refer" to "Refer & Earn", "feedback" to "Submit Feedback")) {
            val a = special(kind)
            waitUntil { list(a).adapter != null }
            assertEquals(title, a.findViewById<TextView>(R.id.tvTitle).text)
            // Refer and feedback each show exactly one non-blank subtitle.
            assertEquals(1, texts(a, R.id.tvSubName).filter { it.isNotBlank() }.size)
        }
    }

    @Test fun starlineAndGaliListsFollowTheServerClock() {
        val star = special("starline")
        waitUntil { list(star).adapter?.itemCount == 4 }
        assertEquals(listOf("Closed for today", "Running Now", "Running Now", "Running Now"), texts(star, R.id.tvBadge))
        // At noon the first starline slot is closed for today. Its Play button is disabled and
        // clicking the row starts nothing.
        boundRows(list(star))[0].apply { assertTrue(!findViewById<View>(R.id.btnPlay).isEnabled) }.performClick()
        assertNull(shadowOf(star).nextStartedActivity)
        boundRows(list(star))[1].performClick()
        // A running slot opens StarlineSubgamesActivity with its game id and display time.
        assertEquals(listOf(".ui.play.StarlineSubgamesActivity", "display_time=01:00 PM", "game_id=2"), extras(shadowOf(star).nextStartedActivity))

        val gali = special("gali")
        waitUntil { list(gali).adapter?.itemCount == 3 }
        // Gali badges follow the same noon clock. The chart button opens ChartDetailActivity with
        // type=gali.
        assertEquals(listOf("OPEN", "CLOSED", "OPEN"), texts(gali, R.id.tvBadge))
        boundRows(list(gali))[1].findViewById<View>(R.id.btnChart).performClick()
        assertEquals(listOf(".ui.content.ChartDetailActivity", "game_id=2", "game_name=Desawar", "type=gali"), extras(shadowOf(gali).nextStartedActivity))
    }

    @Test fun noticeBoardPicksUpNewLinesLive() {
        val notice = open(NoticeActivity::class.java)
        waitUntil { list(notice).adapter?.itemCount == 3 }
        server.addNoticeLine("Diwali bonus: 5% extra on deposits today.")
        // Advancing the main looper by five seconds lets the screen's timed refresh run and pick
        // up the added line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { list(notice).adapter?.itemCount == 4 }
        // The new line appears as the fourth row, headed by its position.
        assertEquals(listOf("Notice 4", "Diwali bonus: 5% extra on deposits today."), texts(boundRows(list(notice))[3]))
    }

    @Test fun videoOpensItsUrlResolvedAgainstTheServer() {
        val videos = open(VideosActivity::class.java)
        waitUntil { list(videos).adapter?.itemCount == 2 }
        assertEquals(listOf("How to play Single Digit", "How to deposit"), texts(videos, R.id.tvTitle))
        boundRows(list(videos))[1].performClick()
        val play = shadowOf(videos).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        // The video's path is resolved against the server's base URL.
        assertEquals("${server.baseUrl}videos/deposit.mp4", play.dataString)
    }

    @Test fun contactRowsComeFromTheServerAndLiveChatOpensSupportTab() {
        val contact = open(ContactActivity::class.java)
        waitUntil { list(contact).adapter?.itemCount == 4 }
        assertEquals(listOf("+919800000777", "+919800000777", "support@trust777.example", "Chat with support team"), texts(contact, R.id.tvText))
        // With checkActivities on, Robolectric finds no app for the third row's intent, so the
        // screen shows its fallback toast. It is turned off again so the last row can start
        // MainActivity.
        shadowOf(app).checkActivities(true)
        boundRows(list(contact))[2].performClick()
        assertEquals("No app found to open this", ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)
        boundRows(list(contact))[3].performClick()
        val main = next(contact) as MainActivity
        // Live chat opens MainActivity with the support fragment in its container.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is SupportFragment)
    }
}
