/*
 * Shows a result chart for one game by reading the chart type and game id from the intent,
 * fetching the chart from the API, and filling a header plus one inflated row per entry. Loading
 * runs on creation and on each swipe-to-refresh. The server's column count drives both the header
 * and the rows.
 */
package com.cysavik.app.ui.content

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.model.ChartRow
import com.cysavik.app.data.prefs.AppPrefs
import com.cysavik.app.databinding.ActivityChartDetailBinding
import kotlinx.coroutines.launch

class ChartDetailActivity : AppCompatActivity() {

    private lateinit var b: ActivityChartDetailBinding
    private val prefs: AppPrefs get() = Trust777App.getInstance().prefs

    /**
     * These defaults hold until onCreate reads the intent, and a missing id stays 0, which load
     * treats as nothing to show.
     */
    private var type   = "main"
    private var gameId = 0

    companion object {
        const val EXTRA_TYPE      = "type"
        const val EXTRA_GAME_ID   = "game_id"
        const val EXTRA_GAME_NAME = "game_name"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityChartDetailBinding.inflate(layoutInflater)
        setContentView(b.root)

        type   = intent.getStringExtra(EXTRA_TYPE) ?: "main"
        gameId = intent.getIntExtra(EXTRA_GAME_ID, 0)
        val name = intent.getStringExtra(EXTRA_GAME_NAME) ?: ""

        b.tvTitle.text = (name.ifBlank { "Chart" }).uppercase()
        b.btnBack.setOnClickListener { finish() }
        b.swipeRefresh.setOnRefreshListener { load() }

        load()
    }

    private fun load() {
        // A non-positive id never reaches the network, so the spinner is stopped here because the
        // finally block below is not reached.
        if (gameId <= 0) { b.tvEmpty.visibility = View.VISIBLE; b.swipeRefresh.isRefreshing = false; return }
        lifecycleScope.launch {
            b.swipeRefresh.isRefreshing = true
            try {
                val res = RetrofitClient.api(prefs).chartDetail(type, gameId)
                val body = res.body()
                val data = body?.data
                // Rows are drawn only when the HTTP call succeeded and the body reports success
                // with data; otherwise the server message, if any, is toasted.
                if (res.isSuccessful && body?.success == true && data != null) {
                    b.tvTitle.text = (data.gameName ?: "Chart").uppercase()
                    b.tvSubtitle.text = "Result chart · last ${data.count} sessions"

                    applyColumns(data.columns.orEmpty())
                    bindRows(data.rows.orEmpty(), data.columns.orEmpty().size)
                    b.tvEmpty.visibility = if (data.rows.isNullOrEmpty()) View.VISIBLE else View.GONE
                } else {
                    b.tvEmpty.visibility = View.VISIBLE
                    Toast.makeText(this@ChartDetailActivity, res.body()?.message ?: "Failed to load chart", Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                // On failure the rows and empty state from an earlier load are left as they were.
                Toast.makeText(this@ChartDetailActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
            } finally {
                b.swipeRefresh.isRefreshing = false
            }
        }
    }

    /** Header columns, with defaults for any the server leaves out. */
    private fun applyColumns(cols: List<String>) {
        // Missing labels fall back by position: columns [Day, Open] give Jodi and Close for the
        // last two cells, and both stay visible because only a size of exactly 3 hides one.
        b.hDate.text = cols.getOrNull(0) ?: "Date"
        b.hC1.text   = cols.getOrNull(1) ?: "Open"
        b.hC2.text   = cols.getOrNull(2) ?: "Jodi"
        b.hC3.text   = cols.getOrNull(3) ?: "Close"
        // When there are only 3 columns, hide the 4th header cell.
        b.hC3.visibility = if (cols.size == 3) View.GONE else View.VISIBLE
    }

    private fun bindRows(rows: List<ChartRow>, colCount: Int) {
        // Clearing first keeps a refresh from appending a second copy of the rows.
        b.rowsContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        rows.forEachIndexed { i, row ->
            val v = inflater.inflate(R.layout.item_chart_row, b.rowsContainer, false)
            // Zebra stripe with a light grey.
            if (i % 2 == 1) v.setBackgroundColor(Color.parseColor("#F9FAFB"))

            v.findViewById<TextView>(R.id.tvDate).text = row.date ?: ""
            val tvC1 = v.findViewById<TextView>(R.id.tvC1)
            val tvC2 = v.findViewById<TextView>(R.id.tvC2)
            val tvC3 = v.findViewById<TextView>(R.id.tvC3)

            tvC1.text = row.c1 ?: ""
            tvC2.text = row.c2 ?: ""
            // This matches the header rule, so only a count of exactly 3 hides this cell, and an
            // empty column list still shows all four.
            if (colCount == 3) {
                tvC3.visibility = View.GONE
            } else {
                tvC3.visibility = View.VISIBLE
                tvC3.text = row.c3 ?: ""
            }
            b.rowsContainer.addView(v)
        }
    }
}
