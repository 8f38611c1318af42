/*
 * Shared helpers for the Robolectric tests. startServer and loginAs prepare a StubApiServer and a
 * stored session. open and next build activities through their full start-up, and click, texts and
 * waitUntil act on screens and read them. A click only runs the main looper's queued work, so
 * anything that needs a network answer must go through waitUntil, which alternates looper idling
 * with real sleeps so server threads can answer.
 */
package com.cysavik.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cysavik.app.data.api.RetrofitClient
import org.robolectric.Robolectric
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stubs.server.StubApiServer

/** Starts the stand-in API server, points the app at it and drives screens the way a user would. */
object TestSupport {
    val app: Trust777App get() = Trust777App.instance

    fun startServer(): StubApiServer {
        val server = StubApiServer().start()
        app.prefs.baseUrl = server.baseUrl
        RetrofitClient.reset()
        return server
    }

    /** Logs in a fresh user through the server and stores the session as LoginActivity does. */
    fun loginAs(server: StubApiServer, mobile: String = "9876543210", balance: Double = 1000.0) {
        // The MPIN is always 1234, and addUser throws for a mobile already registered on this
        // server.
        val token = server.addUser(mobile, "1234", balance = balance)
        // The balance text gets grouping and two decimals in the default locale, e.g. 1000.0 →
        // 1,000.00.
        app.prefs.saveSession(token, "Test User", mobile, "%,.2f".format(balance))
    }

    /** Runs the main looper until [done] holds, letting network threads answer in between. */
    fun waitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Advances the paused main looper by 20 ms of its own clock and runs what falls due.
            // The condition is checked next, and check throws IllegalStateException only once the
            // real-time deadline has passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            // The real sleep lets network and server threads progress before the next pass.
            Thread.sleep(20)
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * are attached before a test reads them.
     */
    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Opens the activity that [from] started last, or fails when it started none. */
    fun next(from: Activity): Activity {
        // nextStartedActivity removes the intent from the shadow's queue, so each started screen
        // can be opened once. The intent must name an explicit component.
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} opened nothing")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun texts(root: View): List<String> {
        // Skips a view that is invisible or gone, together with all its children.
        if (root.visibility != View.VISIBLE) return emptyList()
        // A blank TextView contributes its hint in brackets, e.g. an empty field hinted Amount
        // gives [Amount]. Blank text with no hint adds nothing.
        val shown = (root as? TextView)?.let { if (it.text.isBlank()) it.hint?.let { h -> "[$h]" } else it.text }
        val own = if (shown.isNullOrBlank()) emptyList() else listOf(shown.toString())
        // Depth-first, with each parent before its children in child order.
        return own + if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it)) } else emptyList()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Runs only work already queued or due on the main looper; replies from the network are
        // not awaited.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
