/*
 * Fetches a list of videos from the API and shows exactly one of four states: skeleton, empty,
 * error or the list itself. onCreate connects the back button, pull-to-refresh and the retry
 * button to load. load runs the request in a lifecycle coroutine, rebuilds the adapter and picks
 * the visible state with setState. Tapping an item calls openVideo, which turns server-relative
 * paths into full URLs using prefs.baseUrl and asks the system to play them.
 */
package com.cysavik.app.ui.content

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
import com.cysavik.app.data.model.VideoItem
import com.cysavik.app.data.prefs.AppPrefs
import com.cysavik.app.databinding.ActivityVideosBinding
import com.cysavik.app.util.SlowNetworkHint
import com.cysavik.app.util.UiStateViews
import kotlinx.coroutines.launch

/**
 * Video list with skeleton / empty / error states.
 */
class VideosActivity : AppCompatActivity() {

    private lateinit var b: ActivityVideosBinding
    /**
     * This is a getter, so every access reads prefs from the app instance again instead of keeping
     * a copy.
     */
    private val prefs: AppPrefs get() = Trust777App.instance.prefs
    private var slowHint: SlowNetworkHint? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityVideosBinding.inflate(layoutInflater)
        setContentView(b.root)

        // The hint is created before the first load so that start and stop inside load find it
        // non-null.
        slowHint = SlowNetworkHint(this, lifecycleScope)
        b.btnBack.setOnClickListener { finish() }
        b.rvList.layoutManager = LinearLayoutManager(this)
        b.swipeRefresh.setOnRefreshListener { load() }
        UiStateViews.bindError(b.stateError.root, onRetry = { load() })
        load()
    }

    /**
     * Each call starts its own coroutine and nothing cancels an earlier one, so if two overlap,
     * whichever finishes last sets the visible state.
     */
    fun load() {
        lifecycleScope.launch {
            b.swipeRefresh.isRefreshing = true
            setState(UiStateViews.Which.SKELETON)
            slowHint?.start()
            try {
                val res = RetrofitClient.api(prefs).videosList()
                // A successful response without a body is shown as an empty list
                if (res.isSuccessful && res.body()?.success != false) {
                    val list = res.body()?.data?.videos ?: emptyList()
                    // A new adapter replaces the old one on every successful load instead of
                    // updating it.
                    b.rvList.adapter = VideoAdapter(list, prefs.baseUrl) { item ->
                        openVideo(item)
                    }
                    if (list.isEmpty()) {
                        UiStateViews.bindEmpty(
                            b.stateEmpty.root,
                            title = getString(R.string.empty_videos_title),
                            subtitle = getString(R.string.empty_videos_body),
                            ctaText = getString(R.string.try_again),
                            onCta = { load() },
                            emoji = "▶",
                        )
                        setState(UiStateViews.Which.EMPTY)
                    } else {
                        setState(UiStateViews.Which.CONTENT)
                    }
                } else {
                    // This covers a non-2xx response, or a 2xx response whose body has success set
                    // to false; the body's message, if any, goes to the error view.
                    UiStateViews.bindHttpError(b.stateError.root, res, null, res.body()?.message) { load() }
                    setState(UiStateViews.Which.ERROR)
                }
            } catch (e: Exception) {
                // This catches network, parsing and other request errors, where there is no
                // response, so only the exception is passed.
                UiStateViews.bindHttpError(b.stateError.root, null, e) { load() }
                setState(UiStateViews.Which.ERROR)
            } finally {
                // Runs after success, error and exception alike, so the spinner and slow hint are
                // cleared in every case.
                slowHint?.stop()
                b.swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun setState(which: UiStateViews.Which) {
        // Exactly one of the four containers is visible per state, and tvEmpty stays hidden in all
        // of them.
        b.rvList.visibility = if (which == UiStateViews.Which.CONTENT) View.VISIBLE else View.GONE
        b.stateSkeleton.root.visibility =
            if (which == UiStateViews.Which.SKELETON) View.VISIBLE else View.GONE
        b.stateEmpty.root.visibility = if (which == UiStateViews.Which.EMPTY) View.VISIBLE else View.GONE
        b.stateError.root.visibility = if (which == UiStateViews.Which.ERROR) View.VISIBLE else View.GONE
        b.tvEmpty.visibility = View.GONE
    }

    fun openVideo(item: VideoItem) {
        // A null URL is treated like a blank one and stops with a toast.
        var url = item.videoUrl ?: ""
        if (url.isBlank()) {
            Toast.makeText(this, "Video URL missing", Toast.LENGTH_SHORT).show()
            return
        }
        if (url.startsWith("/")) {
            // Trimming avoids a double slash: a base of "B/" and a path of "/v.mp4" give
            // "B/v.mp4".
            url = prefs.baseUrl.trimEnd('/') + url
        }
        // The first attempt asks for an app that handles video types; if that throws, the plain
        // view intent lets any handler, such as a browser, open the URL, and if that also fails a
        // toast is shown.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // This overwrites the data set in the constructor and adds the MIME type in one call.
            intent.setDataAndType(Uri.parse(url), "video/*")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e2: Exception) {
                Toast.makeText(this, "Cannot open video", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private class VideoAdapter(
        private val items: List<VideoItem>,
        private val baseUrl: String,
        private val onPlay: (VideoItem) -> Unit
    ) : RecyclerView.Adapter<VideoAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_video_card, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position], onPlay)
        }

        override fun getItemCount() = items.size

        /**
         * The view lookups run once per holder and are reused each time the holder is bound.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val tvTitle: TextView = v.findViewById(R.id.tvTitle)
            private val tvCategory: TextView = v.findViewById(R.id.tvCategory)
            private val tvDesc: TextView = v.findViewById(R.id.tvDesc)
            private val btnPlay: TextView = v.findViewById(R.id.btnPlay)

            fun bind(item: VideoItem, onPlay: (VideoItem) -> Unit) {
                tvTitle.text = item.title
                val cat = item.category ?: ""
                tvCategory.visibility = if (cat.isBlank()) View.GONE else View.VISIBLE
                tvCategory.text = cat
                val desc = item.description ?: ""
                tvDesc.visibility = if (desc.isBlank()) View.GONE else View.VISIBLE
                // The text is capped at 120 characters, so a 200-character description shows its
                // first 120 characters plus an ellipsis, 121 characters in all.
                tvDesc.text = if (desc.length > 120) desc.take(120) + "…" else desc
                btnPlay.setOnClickListener { onPlay(item) }
                // Tapping the whole card does the same as the play button.
                itemView.setOnClickListener { onPlay(item) }
            }
        }
    }
}
