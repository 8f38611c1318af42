/*
 * Runs the bet flow for one market kind, which the subclass passes in. onCreate builds the screen
 * from the extras. load fetches the bet types, sessions, balance and open state for game_id,
 * select records the tapped type, and place sends the bet. The fields selected, sessions and
 * marketOpen carry state from load and select into place. Before any load completes, sessions is
 * empty, so place would send the session "-". Errors go to tvError through showError, and network
 * failures appear as toasts.
 */
package com.cysavik.app.ui.play

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.api.serverMessage
import com.cysavik.app.data.model.BetType
import com.cysavik.app.databinding.ActivityPlayBinding
import com.cysavik.app.databinding.ItemSubgameBinding
import com.cysavik.app.util.RowAdapter
import com.cysavik.app.util.AppEvents
import com.cysavik.app.util.WalletBalance
import kotlinx.coroutines.launch

/**
 * The betting screen shared by all market kinds ("main", "starline", "gali"): loads the bet types
 * of game_id, lets the user pick one, enter digits and points and place the bet. The server checks
 * the rules (open market, digit count, minimum points, balance).
 */
abstract class BetPlayScreen(private val kind: String) : AppCompatActivity() {
    private lateinit var b: ActivityPlayBinding
    private val api get() = RetrofitClient.api(Trust777App.instance.prefs)
    /**
     * Read once on first use. A missing extra gives 0, which is sent as is.
     */
    private val gameId by lazy { intent.getIntExtra("game_id", 0) }
    /**
     * Null until a grid row is tapped, and place refuses to send without it.
     */
    private var selected: BetType? = null
    /**
     * After load this holds only "open" and/or "close". An empty list means the kind has no
     * session, and place sends "-".
     */
    private var sessions: List<String> = emptyList()
    /**
     * Starts true so the button works before load answers. load then sets it from the server, and
     * place restores the button to it when done.
     */
    private var marketOpen = true

    /** Title and subtitle from the extras, shown until the server names the game. */
    protected abstract fun heading(): Pair<String, String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPlayBinding.inflate(layoutInflater)
        setContentView(b.root)
        val (title, subtitle) = heading()
        b.tvTitle.text = title
        b.tvSubtitle.text = subtitle
        b.tvSubtitle.isVisible = subtitle.isNotBlank()
        b.btnBack.setOnClickListener { finish() }
        WalletBalance.observe(this, b.tvBalance)
        b.rvTypes.layoutManager = GridLayoutManager(this, 2)
        // The extra preselects the session: only "close" checks Close, and anything else,
        // including a missing extra, checks Open. load may override this when the server offers a
        // single session.
        if (intent.getStringExtra("default_bet_on") == "close") b.rbClose.isChecked = true else b.rbOpen.isChecked = true
        b.rgSession.isVisible = false
        b.tvSelectedType.text = "Select a bet type"
        b.btnPlaceBet.setOnClickListener { place() }
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                val res = api.betTypes(kind, gameId)
                // On 401 the coroutine stops without showing anything.
                if (res.code() == 401) return@launch
                val body = res.body()
                val d = body?.data
                // A failed HTTP status, a success flag that is not true or missing data all count
                // as failure. The server's message is preferred over the fixed text.
                if (!res.isSuccessful || body?.success != true || d == null) {
                    return@launch showError(res.serverMessage() ?: "Could not load bet types")
                }
                d.gameName?.takeIf { it.isNotBlank() }?.let { b.tvTitle.text = it }
                WalletBalance.publish(d.formattedBalance)
                // Kinds without sessions send ["-"]: the session choice stays hidden.
                sessions = d.sessions.orEmpty().filter { it == "open" || it == "close" }
                b.rgSession.isVisible = sessions.isNotEmpty()
                b.rbOpen.isVisible = "open" in sessions
                b.rbClose.isVisible = "close" in sessions
                // With one session offered, that button is checked so a hidden one cannot stay
                // selected. For example, with sessions ["close"] and Open checked by default, Open
                // is hidden and Close becomes checked.
                if (sessions == listOf("open")) b.rbOpen.isChecked = true
                if (sessions == listOf("close")) b.rbClose.isChecked = true
                // Each bet type becomes a grid cell showing its first letter uppercased and its
                // name, and tapping the cell calls select.
                b.rvTypes.adapter = RowAdapter(R.layout.item_subgame, d.types.orEmpty()) { v, t ->
                    val row = ItemSubgameBinding.bind(v)
                    row.tvSubIcon.text = t.name.take(1).uppercase()
                    row.tvSubName.text = t.name
                    v.setOnClickListener { select(t) }
                }
                marketOpen = d.isOpen
                b.btnPlaceBet.isEnabled = marketOpen
                // When closed, the button stays disabled and the error stays shown, because select
                // does not hide it in that state.
                if (!marketOpen) showError("Market is closed")
            } catch (e: Exception) {
                toast(getString(R.string.network_error))
            }
        }
    }

    private fun select(t: BetType) {
        selected = t
        b.tvSelectedType.text = "${t.name} · min ${t.minPoints} points"
        b.etDigits.hint = "Enter ${t.digits} digits"
        b.etPoints.hint = "Points (min ${t.minPoints})"
        // An earlier error is cleared only while the market is open, so "Market is closed" remains
        // visible.
        if (marketOpen) b.tvError.isVisible = false
    }

    private fun place() {
        val t = selected ?: return showError("Select a bet type")
        val digits = b.etDigits.text.toString().trim()
        val points = b.etPoints.text.toString().trim().toIntOrNull()
        // Digits must be non-empty and all digit characters, and points must parse as an Int. The
        // digit count and minimum shown in the hints are not checked here.
        if (digits.isEmpty() || !digits.all { it.isDigit() } || points == null) return showError("Enter digits and points")
        // The session sent is "-" when there are no sessions, "close" if Close is checked, and
        // otherwise "open".
        val session = when {
            sessions.isEmpty() -> "-"
            b.rbClose.isChecked -> "close"
            else -> "open"
        }
        b.tvError.isVisible = false
        lifecycleScope.launch {
            // The button stays disabled for the whole request, so repeated taps cannot send the
            // same bet twice.
            b.btnPlaceBet.isEnabled = false
            try {
                val res = api.placeBet(kind, gameId, t.code, session, digits, points)
                if (res.code() == 401) return@launch
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    WalletBalance.publish(body.data?.formattedBalance)
                    AppEvents.afterBetPlaced()
                    toast(body.message ?: "Bet placed")
                    // Only the inputs are cleared. The selected type stays, so another bet of the
                    // same type needs just new digits and points.
                    b.etDigits.setText("")
                    b.etPoints.setText("")
                } else {
                    val msg = res.serverMessage() ?: "Bet not placed"
                    showError(msg)
                    toast(msg)
                }
            } catch (e: Exception) {
                toast(getString(R.string.network_error))
            } finally {
                // Re-enabled only if the market was open, so a closed market stays blocked after
                // any outcome, including 401.
                b.btnPlaceBet.isEnabled = marketOpen
            }
        }
    }

    private fun showError(msg: String) {
        b.tvError.text = msg
        b.tvError.isVisible = true
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
