/*
 * Lists the user's bids in a RecyclerView and loads them when the view is created, on pull to
 * refresh, and whenever AppEvents.bidsChanged emits while the view is at least started. Each
 * reload builds a new RowAdapter from the whole list. The binding exists only between onCreateView
 * and onDestroyView, so the coroutine reads _binding again after the request and stops if it has
 * become null.
 */
package com.cysavik.app.ui.bids

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.api.serverMessage
import com.cysavik.app.databinding.FragmentBidsBinding
import com.cysavik.app.databinding.ItemBidBinding
import com.cysavik.app.util.RowAdapter
import com.cysavik.app.util.AppEvents
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** The user's bids, newest first as the server sends them. */
class BidsFragment : Fragment() {
    private var _binding: FragmentBidsBinding? = null
    /**
     * Throws when read before onCreateView or after onDestroyView; code that may run outside those
     * points uses _binding.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentBidsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.rvBids.layoutManager = LinearLayoutManager(requireContext())
        binding.swipeRefresh.setOnRefreshListener { reload(true) }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collects only while the view is STARTED; the collection is cancelled when the view
            // stops and begins again when it returns.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                AppEvents.bidsChanged.collect { reload() }
            }
        }
        // The first load shows a Toast on failure, like a pull to refresh; loads started by events
        // stay silent.
        reload(true)
    }

    /** [showFeedback]: a Toast when loading fails. */
    fun reload(showFeedback: Boolean = false) {
        // reload is public, and viewLifecycleOwner throws when there is no view, so a call before
        // the view exists or after it is destroyed does nothing.
        if (_binding == null || !isAdded) return
        viewLifecycleOwner.lifecycleScope.launch {
            _binding?.swipeRefresh?.isRefreshing = true
            try {
                val res = RetrofitClient.api(Trust777App.instance.prefs).bids()
                // The view may have been destroyed during the request; then nothing is drawn.
                val b = _binding ?: return@launch
                if (res.code() == 401) return@launch
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    val bids = body.data?.bids.orEmpty()
                    b.rvBids.adapter = RowAdapter(R.layout.item_bid, bids) { v, bid ->
                        val row = ItemBidBinding.bind(v)
                        row.tvBidGame.text = bid.gameName
                        // listOfNotNull drops null parts: bet type "single", session "-" and no
                        // date give "single · Digits 123".
                        row.tvBidDetail.text = listOfNotNull(
                            bid.betType, bid.session?.takeIf { it.isNotBlank() && it != "-" },
                            "Digits ${bid.digits}", bid.createdAt,
                        ).joinToString(" · ")
                        row.tvBidPoints.text = "${bid.points} pts"
                        val status = bid.status.orEmpty()
                        row.tvBidStatus.text = status
                        // Matching ignores case, and the win words are tested first: "Won" is
                        // green, "Lost" red, "Pending" or an empty status gray.
                        row.tvBidStatus.setBackgroundResource(when {
                            status.contains("won", true) || status.contains("win", true) -> R.drawable.bg_status_green
                            status.contains("lost", true) || status.contains("loss", true) -> R.drawable.bg_status_red
                            else -> R.drawable.bg_status_gray
                        })
                    }
                    // Changes only after a successful load, so a failed reload leaves the last
                    // list and the empty label as they were.
                    b.tvEmpty.isVisible = bids.isEmpty()
                } else if (showFeedback) {
                    Toast.makeText(requireContext(), res.serverMessage() ?: "Could not load bids", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // A request cancelled with the view is no failure; the cancellation goes on.
                if (e is CancellationException) throw e
                // isAdded guards requireContext, which throws once the fragment is detached.
                if (showFeedback && isAdded) Toast.makeText(requireContext(), R.string.network_error, Toast.LENGTH_SHORT).show()
            } finally {
                // Clears the spinner on every path, including the early returns for a null binding
                // and a 401.
                _binding?.swipeRefresh?.isRefreshing = false
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no destroyed views; later reloads see null and
        // stop.
        _binding = null
    }
}
