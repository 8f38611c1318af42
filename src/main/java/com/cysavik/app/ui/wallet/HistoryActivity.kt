package com.cysavik.app.ui.wallet

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.api.serverMessage
import com.cysavik.app.databinding.ActivityListBinding
import com.cysavik.app.databinding.ItemNoticeCardBinding
import com.cysavik.app.util.RowAdapter
import kotlinx.coroutines.launch

/** Deposit, withdrawal or transaction history (extra "type": deposit / withdraw / tx). */
class HistoryActivity : AppCompatActivity() {
    private lateinit var b: ActivityListBinding
    private val type by lazy { intent.getStringExtra("type") ?: "tx" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityListBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.tvTitle.text = when (type) {
            "deposit" -> "Deposit History"
            "withdraw" -> "Withdrawal History"
            else -> "Transaction History"
        }
        b.tvSubtitle.visibility = View.GONE
        b.tvEmpty.text = "No entries yet"
        b.btnBack.setOnClickListener { finish() }
        b.rvList.layoutManager = LinearLayoutManager(this)
        b.swipeRefresh.setOnRefreshListener { load() }
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            b.swipeRefresh.isRefreshing = true
            try {
                val res = RetrofitClient.api(Trust777App.instance.prefs).history(type)
                if (res.code() == 401) return@launch
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    val items = body.data?.items.orEmpty()
                    b.rvList.adapter = RowAdapter(R.layout.item_notice_card, items) { v, h ->
                        val row = ItemNoticeCardBinding.bind(v)
                        row.tvLabel.text = "${h.title} · ${h.formattedAmount}"
                        row.tvText.text = listOfNotNull(h.status, h.createdAt).joinToString(" · ")
                    }
                    b.tvEmpty.isVisible = items.isEmpty()
                } else {
                    Toast.makeText(this@HistoryActivity, res.serverMessage() ?: "Could not load history", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@HistoryActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
            } finally {
                b.swipeRefresh.isRefreshing = false
            }
        }
    }
}
