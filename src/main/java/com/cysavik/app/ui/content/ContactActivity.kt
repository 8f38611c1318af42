/*
 * Shows a refreshable list of support contacts built from the contact-info API response. onCreate
 * sets up the header, list and pull-to-refresh, then calls load. load runs the request in the
 * lifecycle coroutine scope and turns each non-blank WhatsApp, phone and email value into a Row
 * that carries its click action. It then appends a Live Chat row. Each load sets a new
 * ContactAdapter, whose holders run the row's action on tap.
 */
package com.cysavik.app.ui.content

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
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
import com.cysavik.app.data.prefs.AppPrefs
import com.cysavik.app.databinding.ActivityListBinding
import com.cysavik.app.ui.main.MainActivity
import kotlinx.coroutines.launch

class ContactActivity : AppCompatActivity() {
    private lateinit var b: ActivityListBinding
    /**
     * Read through the getter on every access, so each load passes the prefs the app instance
     * holds at that moment.
     */
    private val prefs: AppPrefs get() = Trust777App.instance.prefs

    /**
     * action is run from the click listener set in VH.bind, with ActivityNotFoundException caught
     * there.
     */
    data class Row(val icon: String, val title: String, val sub: String, val action: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityListBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.tvTitle.text = "Contact Us"
        b.tvSubtitle.text = "We are here to help"
        b.tvSubtitle.visibility = View.VISIBLE
        b.btnBack.setOnClickListener { finish() }
        b.rvList.layoutManager = LinearLayoutManager(this)
        b.swipeRefresh.setOnRefreshListener { load() }
        load()
    }

    /**
     * A pull-to-refresh can start this while an earlier call is still running; each call that
     * finishes sets its own adapter.
     */
    private fun load() {
        lifecycleScope.launch {
            b.swipeRefresh.isRefreshing = true
            try {
                val res = RetrofitClient.api(prefs).contactInfo()
                // A failing status is told; the Live Chat row below still shows.
                if (!res.isSuccessful) Toast.makeText(this@ContactActivity, "Request failed (${res.code()})", Toast.LENGTH_SHORT).show()
                // A null body or null data leaves all three values empty, so only the Live Chat
                // row is built.
                val d = res.body()?.data
                val wa = d?.whatsapp ?: ""
                val call = d?.call ?: ""
                val email = d?.email ?: ""
                val rows = mutableListOf<Row>()
                if (wa.isNotBlank()) rows += Row("💬", "WhatsApp", "+$wa") {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$wa")))
                }
                // ACTION_DIAL opens the dialer with the number filled in and places no call
                // itself.
                if (call.isNotBlank()) rows += Row("☎", "Call Support", call) {
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$call")))
                }
                if (email.isNotBlank()) rows += Row("✉", "Email", email) {
                    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
                }
                // Live chat lives in a tab of MainActivity; bring the existing instance forward
                rows += Row("🎧", "Live Chat", "Chat with support team") {
                    // open_tab carries tab index 4, and finish removes this screen so Back does
                    // not return to it.
                    startActivity(Intent(this@ContactActivity, MainActivity::class.java).putExtra("open_tab", 4).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    finish()
                }
                b.rvList.adapter = ContactAdapter(rows)
                b.tvEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                // Any exception from the request or from parsing its result shows a generic
                // network error and leaves the previous list in place.
                Toast.makeText(this@ContactActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on both success and failure, so the refresh spinner is always turned off.
                b.swipeRefresh.isRefreshing = false
            }
        }
    }

    private class ContactAdapter(private val items: List<Row>) : RecyclerView.Adapter<ContactAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_notice_card, parent, false)
            return VH(v)
        }
        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
        override fun getItemCount() = items.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val tvLabel: TextView = v.findViewById(R.id.tvLabel)
            private val tvText: TextView = v.findViewById(R.id.tvText)
            fun bind(row: Row) {
                tvLabel.text = "${row.icon}  ${row.title}"
                tvText.text = row.sub
                // Set on every bind so a recycled holder runs the action of the row it now shows.
                // With no app for the row's link, a toast says so.
                itemView.setOnClickListener {
                    try { row.action() }
                    catch (e: ActivityNotFoundException) { Toast.makeText(itemView.context, "No app found to open this", Toast.LENGTH_SHORT).show() }
                }
            }
        }
    }
}
