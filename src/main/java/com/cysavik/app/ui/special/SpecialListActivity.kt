/*
 * Shows one of several lists on a single screen, picked by the "kind" intent extra, which defaults
 * to starline. onCreate sets the header for that kind, wires up back and pull-to-refresh, then
 * calls load. onResume calls load again, but only for starline and gali. load fetches starline,
 * gali, charts or rates data through RetrofitClient, or builds a fixed short list for the other
 * kinds, and installs a new adapter on each run. Starline and gali cards call back into the
 * activity, which opens a play screen only for open games; the other kinds use SimpleAdapter,
 * which shows only names.
 */
package com.cysavik.app.ui.special

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.model.SpecialGame
import com.cysavik.app.databinding.ActivityListBinding
import com.cysavik.app.ui.content.ChartDetailActivity
import com.cysavik.app.ui.play.GaliPlayActivity
import com.cysavik.app.ui.play.StarlineSubgamesActivity
import com.cysavik.app.util.WalletBalance
import kotlinx.coroutines.launch

class SpecialListActivity : AppCompatActivity() {

    /**
     * Intent extra key that selects the list; a value matched by no branch keeps the starline
     * header but gets no list.
     */
    companion object { const val EXTRA_KIND = "kind" }

    /**
     * Assigned in onCreate before anything else touches it; because it is lateinit, reading it
     * earlier throws.
     */
    private lateinit var b: ActivityListBinding
    /**
     * Read by both load and onResume, so it must be set from the intent before the first load
     * call.
     */
    private var kind: String = "starline"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityListBinding.inflate(layoutInflater)
        setContentView(b.root)

        // A missing extra becomes "starline"; any other string is stored as given, even one no
        // branch handles.
        kind = intent.getStringExtra(EXTRA_KIND) ?: "starline"
        // Sets only header text and visibility; the list itself is filled in later by load. Only
        // the gali branch shows the balance view.
        when (kind) {
            "language" -> {
                b.tvTitle.text = "Language"
                b.tvSubtitle.visibility = View.GONE
            }
            "charts" -> {
                b.tvTitle.text = "Charts"
                b.tvSubtitle.visibility = View.GONE
            }
            "notice" -> {
                b.tvTitle.text = "Notice Board"
                b.tvSubtitle.visibility = View.GONE
            }
            "feedback" -> {
                b.tvTitle.text = "Submit Feedback"
                b.tvSubtitle.visibility = View.GONE
            }
            "gali" -> {
                b.tvTitle.text = "Gali Desawar"
                b.tvSubtitle.text = "Gali · Desawar · Faridabad · Ghaziabad"
                b.tvSubtitle.visibility = View.VISIBLE
                b.tvHeaderBal.visibility = View.VISIBLE
                // The activity is passed as the lifecycle owner, so the balance binding follows
                // this screen's lifecycle.
                WalletBalance.observe(this, b.tvHeaderBal)
            }
            "rates" -> {
                b.tvTitle.text = "Game Rates"
                b.tvSubtitle.visibility = View.GONE
            }
            "refer" -> {
                b.tvTitle.text = "Refer & Earn"
                b.tvSubtitle.visibility = View.GONE
            }
            "contact" -> {
                b.tvTitle.text = "Contact Us"
                b.tvSubtitle.visibility = View.GONE
            }
            else -> {
                b.tvTitle.text = "Starline"
                b.tvSubtitle.text = "Starline Games"
                b.tvSubtitle.visibility = View.VISIBLE
            }
        }

        b.btnBack.setOnClickListener { finish() }
        // Each refresh reruns load, which replaces the adapter rather than updating the existing
        // one.
        b.swipeRefresh.setOnRefreshListener { load() }
        // Set before load so the adapter assigned later has a layout manager.
        b.rvList.layoutManager = LinearLayoutManager(this)
        load()
    }

    override fun onResume() {
        super.onResume()
        // Only the two server-backed game lists are refetched when the screen comes back, so their
        // open state and results update; charts and rates load once per onCreate or
        // pull-to-refresh.
        if (kind == "starline" || kind == "gali") load()
    }

    /**
     * Runs in lifecycleScope, so the work is tied to this activity. The spinner turns on first,
     * and the finally block turns it off whatever the outcome. Any exception becomes a toast. An
     * unsuccessful Retrofit response has a null body(), so it yields an empty list and the empty
     * view rather than an error.
     */
    private fun load() {
        lifecycleScope.launch {
            b.swipeRefresh.isRefreshing = true
            try {
                // A client is obtained from the app's prefs on every load rather than kept in a
                // field.
                val api = RetrofitClient.api(Trust777App.instance.prefs)
                // The fallback branch installs no adapter, so whatever list was there before stays
                // on screen.
                when (kind) {
                    "starline" -> {
                        val res = api.starlineGames()
                        // A null at any level (body, data or games) collapses to an empty list,
                        // which shows the empty message.
                        val games = res.body()?.data?.games ?: emptyList()
                        // Closed games only get a toast; open games start the subgames screen with
                        // the game id and a label.
                        b.rvList.adapter = StarlineAdapter(games) { g ->
                            if (!g.isOpen) {
                                Toast.makeText(this@SpecialListActivity, "Closed for today", Toast.LENGTH_SHORT).show()
                            } else {
                                // display_time uses the same fallback chain as the card
                                // (displayTime, then time, then name), so the next screen shows
                                // the label the user tapped.
                                startActivity(
                                    Intent(this@SpecialListActivity, StarlineSubgamesActivity::class.java)
                                        .putExtra("game_id", g.id)
                                        .putExtra("display_time", g.displayTime ?: g.time ?: g.name)
                                )
                            }
                        }
                        // The message text is set even when the view is hidden, so it is ready for
                        // a later empty load.
                        b.tvEmpty.visibility = if (games.isEmpty()) View.VISIBLE else View.GONE
                        b.tvEmpty.text = "No starline slots configured"
                    }
                    "gali" -> {
                        val res = api.galiGames()
                        val games = res.body()?.data?.games ?: emptyList()
                        // The time extra falls back to an empty string, while the card shows
                        // "Time: —" for a blank time.
                        b.rvList.adapter = GaliAdapter(games) { g ->
                            if (!g.isOpen) {
                                Toast.makeText(this@SpecialListActivity, "Market closed", Toast.LENGTH_SHORT).show()
                            } else {
                                startActivity(
                                    Intent(this@SpecialListActivity, GaliPlayActivity::class.java)
                                        .putExtra("game_id", g.id)
                                        .putExtra("game_name", g.name)
                                        .putExtra("time", g.timeLabel ?: g.time.orEmpty())
                                )
                            }
                        }
                        b.tvEmpty.visibility = if (games.isEmpty()) View.VISIBLE else View.GONE
                        b.tvEmpty.text = "No Gali Desawar markets configured"
                    }
                    "charts" -> {
                        val res = api.chartsGames()
                        val games = res.body()?.data?.games ?: emptyList()
                        // Chart rows show only names and have no click handling.
                        b.rvList.adapter = SimpleAdapter(games)
                        b.tvEmpty.visibility = if (games.isEmpty()) View.VISIBLE else View.GONE
                    }
                    "rates" -> {
                        val res = api.ratesList()
                        val rates = res.body()?.data?.rates ?: emptyList()
                        // Each rate becomes a name-only SpecialGame. For example, name "Single"
                        // with rate "10" shows as "Single  ·  10", and its icon letter is "S".
                        b.rvList.adapter = SimpleAdapter(rates.map {
                            SpecialGame(name = "${it.name}  ·  ${it.rate}")
                        })
                        b.tvEmpty.visibility = if (rates.isEmpty()) View.VISIBLE else View.GONE
                    }
                    "notice" -> {
                        // The static kinds make no network call but still run inside the try, so
                        // the spinner only flickers; the empty view is hidden because the list
                        // always has entries.
                        b.rvList.adapter = SimpleAdapter(
                            listOf(SpecialGame(name = "Check home marquee / admin notice board for latest updates."))
                        )
                        b.tvEmpty.visibility = View.GONE
                    }
                    "feedback" -> {
                        b.rvList.adapter = SimpleAdapter(
                            listOf(SpecialGame(name = "Send feedback from Support chat — full form coming next."))
                        )
                        b.tvEmpty.visibility = View.GONE
                    }
                    "language" -> {
                        b.rvList.adapter = SimpleAdapter(
                            listOf(
                                SpecialGame(name = "English (default)"),
                                SpecialGame(name = "Hindi — switch in Settings when enabled")
                            )
                        )
                        b.tvEmpty.visibility = View.GONE
                    }
                    "refer" -> {
                        b.rvList.adapter = SimpleAdapter(
                            listOf(SpecialGame(name = "Share your referral code from Profile after admin enables refer rewards."))
                        )
                        b.tvEmpty.visibility = View.GONE
                    }
                    "contact" -> {
                        b.rvList.adapter = SimpleAdapter(
                            listOf(SpecialGame(name = "Reach support via the Support tab or WhatsApp deposit flow."))
                        )
                        b.tvEmpty.visibility = View.GONE
                    }
                    else -> b.tvEmpty.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // Uses the exception's localized message, or "Network error" when that is null.
                Toast.makeText(
                    this@SpecialListActivity,
                    e.localizedMessage ?: "Network error",
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                // Runs on success, failure and cancellation alike, so a pull-to-refresh spinner
                // never stays stuck on.
                b.swipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * Holds a fixed list with no diffing; a reload replaces the whole adapter.
     */
    private class StarlineAdapter(
        private val items: List<SpecialGame>,
        private val onPlay: (SpecialGame) -> Unit
    ) : RecyclerView.Adapter<StarlineAdapter.VH>() {

        /**
         * Looks up the card's views once per inflated card; bind then reuses them for each item.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val tvTime = v.findViewById<TextView>(R.id.tvTime)
            private val tvBadge = v.findViewById<TextView>(R.id.tvBadge)
            private val tvResult = v.findViewById<TextView>(R.id.tvResult)
            private val btnPlay = v.findViewById<TextView>(R.id.btnPlay)

            /**
             * Both branches set every style, because recycled holders carry the previous item's
             * look. A server statusLabel, when present, overrides the computed badge text.
             */
            fun bind(g: SpecialGame, onPlay: (SpecialGame) -> Unit) {
                tvTime.text = g.displayTime ?: g.time ?: g.name
                val open = g.isOpen
                tvBadge.text = g.statusLabel ?: if (open) "Running Now" else "Closed for today"
                if (open) {
                    tvBadge.setBackgroundResource(R.drawable.bg_status_green)
                    tvBadge.setTextColor(Color.parseColor("#16A34A"))
                    btnPlay.setBackgroundResource(R.drawable.bg_chip_purple)
                    btnPlay.setTextColor(Color.WHITE)
                    btnPlay.isEnabled = true
                    btnPlay.alpha = 1f
                } else {
                    tvBadge.setBackgroundResource(R.drawable.bg_status_red)
                    tvBadge.setTextColor(Color.parseColor("#EF4444"))
                    btnPlay.setBackgroundResource(R.drawable.bg_play_disabled)
                    btnPlay.setTextColor(Color.parseColor("#9CA3AF"))
                    btnPlay.isEnabled = false
                    // Alpha stays at 1 in both states, so the disabled look comes only from the
                    // background and text colour.
                    btnPlay.alpha = 1f
                }
                // The text and the styling use separate fields: a card can show resultDisplay text
                // while hasResult is false, and keep the muted style.
                tvResult.text = g.resultDisplay ?: "***-*"
                if (g.hasResult) {
                    tvResult.setBackgroundResource(R.drawable.bg_chip_purple)
                    tvResult.setTextColor(Color.WHITE)
                } else {
                    tvResult.setBackgroundResource(R.drawable.bg_result_pill)
                    tvResult.setTextColor(Color.parseColor("#9CA3AF"))
                }
                // Set again on every bind so the click captures the current item. A disabled
                // button does not dispatch clicks.
                btnPlay.setOnClickListener { onPlay(g) }
                itemView.setOnClickListener {
                    // Uses the open state captured at bind time; a stale card stays clickable
                    // until the next load rebinds it.
                    if (open) onPlay(g)
                }
            }
        }

        /**
         * attachToRoot is false because RecyclerView attaches the view itself; the parent still
         * supplies layout params.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_starline_card, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            // The position indexes items directly; getItemCount keeps it within range.
            holder.bind(items[position], onPlay)
        }

        override fun getItemCount() = items.size
    }

    /**
     * Shows one text row per item, with a one-letter icon and no click behaviour.
     */
    private class SimpleAdapter(
        private val items: List<SpecialGame>
    ) : RecyclerView.Adapter<SimpleAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val name = v.findViewById<TextView>(R.id.tvSubName)
            private val icon = v.findViewById<TextView>(R.id.tvSubIcon)
            fun bind(g: SpecialGame) {
                name.text = g.name
                // Takes the uppercased first character, so "English (default)" gives "E"; an empty
                // name gives "·".
                icon.text = g.name.firstOrNull()?.uppercaseChar()?.toString() ?: "·"
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_subgame, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount() = items.size
    }

    /**
     * Same open/closed gating as StarlineAdapter, plus a chart button on each card.
     */
    private class GaliAdapter(
        private val items: List<SpecialGame>,
        private val onPlay: (SpecialGame) -> Unit
    ) : RecyclerView.Adapter<GaliAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val tvName = v.findViewById<TextView>(R.id.tvName)
            private val tvTime = v.findViewById<TextView>(R.id.tvTime)
            private val tvBadge = v.findViewById<TextView>(R.id.tvBadge)
            private val tvResult = v.findViewById<TextView>(R.id.tvResult)
            private val btnPlay = v.findViewById<TextView>(R.id.btnPlay)
            private val btnChart = v.findViewById<View>(R.id.btnChart)

            fun bind(g: SpecialGame, onPlay: (SpecialGame) -> Unit) {
                tvName.text = g.name
                val t = g.timeLabel ?: g.time ?: ""
                // Falls back from timeLabel to time; blank or missing values show "Time: —".
                tvTime.text = if (t.isNotBlank()) "Time: $t" else "Time: —"
                val open = g.isOpen
                // Always computed from isOpen; unlike starline cards, statusLabel is ignored here.
                tvBadge.text = if (open) "OPEN" else "CLOSED"
                if (open) {
                    tvBadge.setBackgroundResource(R.drawable.bg_status_green)
                    tvBadge.setTextColor(Color.parseColor("#047857"))
                    btnPlay.setBackgroundResource(R.drawable.bg_chip_purple)
                    btnPlay.setTextColor(Color.WHITE)
                    btnPlay.isEnabled = true
                } else {
                    tvBadge.setBackgroundResource(R.drawable.bg_status_gray)
                    tvBadge.setTextColor(Color.parseColor("#9CA3AF"))
                    btnPlay.setBackgroundResource(R.drawable.bg_play_disabled)
                    btnPlay.setTextColor(Color.parseColor("#9CA3AF"))
                    btnPlay.isEnabled = false
                }
                // Shows "**" when there is no result; the styling is the same whether or not a
                // result exists.
                tvResult.text = "Result: ${g.resultDisplay ?: "**"}"
                tvResult.setBackgroundResource(R.drawable.bg_gali_result)
                tvResult.setTextColor(Color.parseColor("#7A0C1F"))
                btnPlay.setOnClickListener { onPlay(g) }
                // Works whether the market is open or closed, and starts the chart from the card's
                // own context with type "gali".
                btnChart.setOnClickListener {
                    val ctx = itemView.context
                    ctx.startActivity(
                        Intent(ctx, ChartDetailActivity::class.java)
                            .putExtra("type", "gali")
                            .putExtra("game_id", g.id)
                            .putExtra("game_name", g.name)
                    )
                }
                // Uses the same captured open flag as the button state.
                itemView.setOnClickListener { if (open) onPlay(g) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_gali_card, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position], onPlay)
        }

        override fun getItemCount() = items.size
    }
}
