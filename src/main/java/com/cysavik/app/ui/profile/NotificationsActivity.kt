/*
 * Lists the user's notifications in the shared list layout. load runs on start and on each
 * swipe-to-refresh, and shows the spinner during the request. It rebuilds the adapter from the
 * response and shows the empty text when there are no items. Each card shows the title, then the
 * message and creation time on separate lines.
 */
package com.cysavik.app.ui.profile

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.databinding.ActivityListBinding
import com.cysavik.app.databinding.ItemNoticeCardBinding
import com.cysavik.app.util.RowAdapter
import kotlinx.coroutines.launch

class NotificationsActivity : AppCompatActivity() {

    private lateinit var b: ActivityListBinding
    private val prefs get() = Trust777App.instance.prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityListBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.tvTitle.text = "Notifications"
        b.tvEmpty.text = "No notifications yet"
        b.btnBack.setOnClickListener { finish() }
        b.rvList.layoutManager = LinearLayoutManager(this)
        b.swipeRefresh.setOnRefreshListener { load() }
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            b.swipeRefresh.isRefreshing = true
            try {
                val res = RetrofitClient.api(prefs).notifications()
                // On 401 the list is left as it was, and finally still stops the spinner.
                if (res.code() == 401) return@launch
                // A failed or empty response gives an empty list, so the screen shows the empty
                // text rather than an error.
                val items = res.body()?.data?.notifications.orEmpty()
                b.rvList.adapter = RowAdapter(R.layout.item_notice_card, items) { v, n ->
                    val row = ItemNoticeCardBinding.bind(v)
                    row.tvLabel.text = n.title
                    // listOfNotNull drops missing parts. Without createdAt the text is just the
                    // message, and with neither it is empty.
                    row.tvText.text = listOfNotNull(n.message, n.createdAt).joinToString("\n")
                }
                b.tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                Toast.makeText(this@NotificationsActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
            } finally {
                b.swipeRefresh.isRefreshing = false
            }
        }
    }
}
