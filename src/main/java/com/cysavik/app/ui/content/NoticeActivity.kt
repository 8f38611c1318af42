/*
 * Shows notice-board lines fetched from the API in a list. The list reloads on swipe, on each
 * noticeChanged event, and every 5 seconds while the screen is resumed. Each reload runs in its
 * own lifecycleScope coroutine and replaces the adapter with a fresh one. The polling loop starts
 * in onResume and is cancelled in onPause.
 */
package com.cysavik.app.ui.content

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
import com.cysavik.app.databinding.ActivityNoticeBinding
import com.cysavik.app.util.AppEvents
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NoticeActivity : AppCompatActivity() {
  private lateinit var b: ActivityNoticeBinding
  /**
   * Points to the running poll loop so it can be cancelled; null while not polling.
   */
  private var pollJob: Job? = null
  private val prefs: AppPrefs get() = Trust777App.instance.prefs

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    b = ActivityNoticeBinding.inflate(layoutInflater)
    setContentView(b.root)
    b.btnBack.setOnClickListener { finish() }
    b.rvList.layoutManager = LinearLayoutManager(this)
    b.swipeRefresh.setOnRefreshListener { load() }
    // Collection pauses while the activity is stopped, and event-driven reloads run silently
    // without the spinner.
    lifecycleScope.launchWhenStarted {
      AppEvents.noticeChanged.collect { load(showSwipeLoader = false) }
    }
    load()
  }

  override fun onResume() {
    super.onResume()
    startLivePolling()
  }

  override fun onPause() {
    super.onPause()
    stopLivePolling()
  }

  private fun startLivePolling() {
    // Cancels any existing loop first, so repeated onResume calls never leave two loops running.
    stopLivePolling()
    pollJob = lifecycleScope.launch {
      while (true) {
        // The wait comes before the load, so the first poll fires 5 seconds after resume.
        delay(5_000)
        load(showSwipeLoader = false)
      }
    }
  }

  private fun stopLivePolling() {
    pollJob?.cancel()
    pollJob = null
  }

  /**
   * With true (initial and swipe loads), the spinner is shown and errors produce a toast. Polls
   * and events pass false and stay silent. Overlapping calls can finish in any order, and the last
   * to finish sets the adapter.
   */
  private fun load(showSwipeLoader: Boolean = true) {
    lifecycleScope.launch {
      if (showSwipeLoader) b.swipeRefresh.isRefreshing = true
      try {
        val res = RetrofitClient.api(prefs).noticeBoard()
        // A null body or null data is treated as an empty list, which shows the empty view.
        val lines = res.body()?.data?.lines ?: emptyList()
        b.rvList.adapter = NoticeAdapter(lines)
        b.tvEmpty.visibility = if (lines.isEmpty()) View.VISIBLE else View.GONE
      } catch (e: Exception) {
        if (showSwipeLoader) Toast.makeText(this@NoticeActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
        // On failure the previous adapter stays in place while the empty label is shown.
        b.tvEmpty.visibility = View.VISIBLE
      } finally {
        if (showSwipeLoader) b.swipeRefresh.isRefreshing = false
      }
    }
  }

  private class NoticeAdapter(private val items: List<String>) :
    RecyclerView.Adapter<NoticeAdapter.VH>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
      val v = LayoutInflater.from(parent.context).inflate(R.layout.item_notice_card, parent, false)
      return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
      holder.bind(position, items[position])
    }

    override fun getItemCount(): Int = items.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
      private val label = v.findViewById<TextView>(R.id.tvLabel)
      private val text = v.findViewById<TextView>(R.id.tvText)
      fun bind(index: Int, line: String) {
        // Labels count from one, so position 0 is shown as "Notice 1".
        label.text = "Notice ${index + 1}"
        text.text = line
      }
    }
  }
}
