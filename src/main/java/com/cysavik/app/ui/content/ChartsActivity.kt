/*
 * Shows a list of chart games for one of three tabs (main, starline, gali), fetched from the API
 * and drawn in a RecyclerView. Tab clicks go through setTab, which records the tab, restyles the
 * three labels and calls load. load runs in lifecycleScope: it shows the skeleton, requests the
 * chart list for that tab, then switches to content, empty or error through setState. The tab
 * field is the shared state; load captures it before the request and checks it again afterwards,
 * so a late reply for a tab the user has left does not touch the screen. Tapping a row or its
 * button opens ChartDetailActivity with the game's type, id and name.
 */
package com.cysavik.app.ui.content

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.model.ChartGameItem
import com.cysavik.app.data.prefs.AppPrefs
import com.cysavik.app.databinding.ActivityChartsBinding
import com.cysavik.app.util.SlowNetworkHint
import com.cysavik.app.util.UiStateViews
import kotlinx.coroutines.launch

class ChartsActivity : AppCompatActivity() {
    private lateinit var b: ActivityChartsBinding
    /**
     * Read through the getter on every access, so each load builds its API client from the current
     * prefs.
     */
    private val prefs: AppPrefs get() = Trust777App.instance.prefs
    private var slowHint: SlowNetworkHint? = null

    /**
     * One of "main", "starline" or "gali"; it is passed unchanged to chartsList as the chart type.
     */
    private var tab = "main"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityChartsBinding.inflate(layoutInflater)
        setContentView(b.root)
        slowHint = SlowNetworkHint(this, lifecycleScope)

        b.btnBack.setOnClickListener { finish() }
        b.rvList.layoutManager = LinearLayoutManager(this)
        b.swipeRefresh.setOnRefreshListener { load() }
        UiStateViews.bindError(b.stateError.root, onRetry = { load() })

        b.tabMain.setOnClickListener { setTab("main") }
        b.tabStarline.setOnClickListener { setTab("starline") }
        b.tabGali.setOnClickListener { setTab("gali") }

        // reload = false only paints the tabs here, because load() runs on the next line and a
        // second request is not wanted.
        setTab("main", reload = false)
        load()
    }

    /**
     * Tapping the tab that is already selected still reloads its list.
     */
    private fun setTab(t: String, reload: Boolean = true) {
        tab = t
        paintTabs()
        if (reload) load()
    }

    private fun styleTab(tv: TextView, on: Boolean) {
        if (on) {
            tv.setBackgroundResource(R.drawable.bg_chip_purple)
            tv.setTextColor(Color.WHITE)
        } else {
            tv.background = null
            // An unselected tab loses its chip background and keeps only the grey text.
            tv.setTextColor(Color.parseColor("#6B7280"))
        }
    }

    private fun paintTabs() {
        styleTab(b.tabMain, tab == "main")
        styleTab(b.tabStarline, tab == "starline")
        styleTab(b.tabGali, tab == "gali")
    }

    fun load() {
        // The tab this request is for; an answer for a tab the user has since left is dropped.
        val t = tab
        lifecycleScope.launch {
            b.swipeRefresh.isRefreshing = true
            setState(UiStateViews.Which.SKELETON)
            slowHint?.start()
            try {
                val api = RetrofitClient.api(prefs)
                val res = api.chartsList(t)
                // A reply for a tab the user has left is returned early, before the adapter or any
                // state view is changed.
                if (t != tab) return@launch
                val body = res.body()
                // A missing body on a successful response counts as an empty list
                if (res.isSuccessful && body?.success != false) {
                    val games = body?.data?.games ?: emptyList()
                    // A new adapter is built on each load, so switching tabs replaces the list
                    // wholesale. The detail screen gets the list's tab as its type whenever the
                    // item's own type is blank.
                    b.rvList.adapter = ChartGameAdapter(games) { g ->
                        startActivity(
                            Intent(this@ChartsActivity, ChartDetailActivity::class.java)
                                .putExtra("type", g.type.ifBlank { t })
                                .putExtra("game_id", g.id)
                                .putExtra("game_name", g.name)
                        )
                    }
                    // Only the body text of the empty state depends on the tab; "main" and any
                    // other value fall back to the string resource.
                    if (games.isEmpty()) {
                        val empty = when (t) {
                            "starline" -> "No starline slots available"
                            "gali" -> "No Gali Desawar markets available"
                            else -> getString(R.string.empty_charts_body)
                        }
                        UiStateViews.bindEmpty(
                            b.stateEmpty.root,
                            getString(R.string.empty_charts_title),
                            empty,
                            getString(R.string.try_again),
                            { load() },
                            "▤"
                        )
                        setState(UiStateViews.Which.EMPTY)
                    } else setState(UiStateViews.Which.CONTENT)
                } else {
                    // Reached on a non-2xx status or when the body says success is false; the
                    // server's message, if any, is passed for display.
                    UiStateViews.bindHttpError(b.stateError.root, res, customMessage = body?.message) { load() }
                    setState(UiStateViews.Which.ERROR)
                }
            } catch (e: Exception) {
                // A failure for a tab the user has left is dropped, the same as a stale success.
                if (t != tab) return@launch
                UiStateViews.bindHttpError(b.stateError.root, throwable = e) { load() }
                setState(UiStateViews.Which.ERROR)
            } finally {
                // Only the load for the current tab stops the hint and the refresh spinner; a
                // stale load leaves both to the request for the tab now shown.
                if (t == tab) {
                    slowHint?.stop()
                    b.swipeRefresh.isRefreshing = false
                }
            }
        }
    }

    /**
     * Exactly one of the four state views is visible after each call.
     */
    private fun setState(which: UiStateViews.Which) {
        b.rvList.visibility = if (which == UiStateViews.Which.CONTENT) View.VISIBLE else View.GONE
        b.stateSkeleton.root.visibility = if (which == UiStateViews.Which.SKELETON) View.VISIBLE else View.GONE
        b.stateEmpty.root.visibility = if (which == UiStateViews.Which.EMPTY) View.VISIBLE else View.GONE
        b.stateError.root.visibility = if (which == UiStateViews.Which.ERROR) View.VISIBLE else View.GONE
        // tvEmpty is hidden in every state, since the empty state is shown through stateEmpty
        // instead.
        b.tvEmpty.visibility = View.GONE
    }

    /**
     * Holds a fixed list handed in per load; nothing changes it afterwards, so no change
     * notifications are needed.
     */
    private class ChartGameAdapter(
        private val items: List<ChartGameItem>,
        private val onView: (ChartGameItem) -> Unit,
    ) : RecyclerView.Adapter<ChartGameAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_chart_game, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position], onView)

        override fun getItemCount() = items.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val tvInitial: TextView = v.findViewById(R.id.tvInitial)
            private val tvName: TextView = v.findViewById(R.id.tvName)
            private val tvSub: TextView = v.findViewById(R.id.tvSub)
            private val btnView: TextView = v.findViewById(R.id.btnView)

            fun bind(g: ChartGameItem, onView: (ChartGameItem) -> Unit) {
                // A null initial gives "M"; a blank one falls back to the name's first letter, so
                // a blank initial with name "kalyan" shows "K".
                val initial = g.initial?.ifBlank { g.name.take(1).uppercase() } ?: "M"
                tvInitial.text = initial
                tvName.text = g.name.uppercase()
                // A null or blank subtitle shows a dash, so the row never shows an empty sub-line.
                tvSub.text = (g.subtitle ?: "").ifBlank { "—" }
                // The button and the whole row both open the same detail screen.
                btnView.setOnClickListener { onView(g) }
                itemView.setOnClickListener { onView(g) }
            }
        }
    }
}
