/*
 * Shows the support conversation and sends new messages. onViewCreated sets up the list and
 * fetches once with the refresh spinner. onResume starts a polling loop and onPause cancels it, so
 * polling runs only while the fragment is resumed. fetch and send both pass the returned message
 * list to show, which redraws only when the list differs from shown. UI access after a suspension
 * goes through _binding, so a view destroyed mid-request is skipped.
 */
package com.cysavik.app.ui.support

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.api.serverMessage
import com.cysavik.app.data.model.SupportMessage
import com.cysavik.app.databinding.FragmentSupportBinding
import com.cysavik.app.databinding.ItemSupportMessageBinding
import com.cysavik.app.util.RowAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Live chat with support; re-reads the conversation every 10 s while shown. */
class SupportFragment : Fragment() {
    private var _binding: FragmentSupportBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, and throws outside that window.
     */
    private val binding get() = _binding!!
    private val api get() = RetrofitClient.api(Trust777App.instance.prefs)
    /**
     * Only one poll loop exists at a time, because onResume cancels any previous one before
     * starting.
     */
    private var pollJob: Job? = null
    /**
     * The last list drawn. Null forces the next show to redraw.
     */
    private var shown: List<SupportMessage>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSupportBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A recreated view starts with an empty list, so the stored list is dropped to force a
        // redraw.
        shown = null
        // stackFromEnd keeps the newest messages at the bottom, in view.
        binding.rvMessages.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        binding.swipeRefresh.setOnRefreshListener { viewLifecycleOwner.lifecycleScope.launch { fetch(true) } }
        binding.btnSend.setOnClickListener { send() }
        viewLifecycleOwner.lifecycleScope.launch { fetch(true) }
    }

    override fun onResume() {
        super.onResume()
        pollJob?.cancel()
        // Runs in the view's lifecycle scope, so it also ends when the view is destroyed. The
        // first poll comes 10 s after resume, and the initial load comes from onViewCreated.
        pollJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                delay(10_000)
                fetch(false)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun fetch(feedback: Boolean) {
        // feedback is true for the first load and for pulls, which show the spinner and error
        // toasts. Polls pass false and fail silently.
        if (feedback) _binding?.swipeRefresh?.isRefreshing = true
        try {
            val res = api.supportMessages()
            // On 401 it returns without a toast, and the spinner still stops in finally.
            if (res.code() == 401) return
            val body = res.body()
            if (res.isSuccessful && body?.success == true) show(body.data?.messages.orEmpty())
            else if (feedback && isAdded) toast(res.serverMessage() ?: "Could not load messages")
        } catch (e: Exception) {
            // A request cancelled with the view is no failure; the cancellation goes on.
            if (e is CancellationException) throw e
            if (feedback && isAdded) toast(getString(R.string.network_error))
        } finally {
            _binding?.swipeRefresh?.isRefreshing = false
        }
    }

    private fun send() {
        val text = binding.etMessage.text.toString().trim()
        // Blank or whitespace-only text is not sent.
        if (text.isEmpty()) return toast("Type a message")
        viewLifecycleOwner.lifecycleScope.launch {
            binding.btnSend.isEnabled = false
            try {
                val res = api.sendSupportMessage(text)
                if (res.code() == 401) return@launch
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    binding.etMessage.setText("")
                    // The messages returned with the send replace the list at once, without
                    // waiting for the next poll.
                    show(body.data?.messages.orEmpty())
                } else {
                    toast(res.serverMessage() ?: "Message not sent")
                }
            } catch (e: Exception) {
                // A request cancelled with the view is no failure; the cancellation goes on.
                if (e is CancellationException) throw e
                if (isAdded) toast(getString(R.string.network_error))
            } finally {
                _binding?.btnSend?.isEnabled = true
            }
        }
    }

    private fun show(messages: List<SupportMessage>) {
        val b = _binding ?: return
        // The empty text is updated even when the list itself is unchanged.
        b.tvEmpty.isVisible = messages.isEmpty()
        // A poll that brings nothing new leaves the list (and the user's scroll position) alone.
        if (messages == shown) return
        shown = messages
        // The user's messages align to the end on a purple chip with white text. Support messages
        // align to the start on gray with dark text.
        b.rvMessages.adapter = RowAdapter(R.layout.item_support_message, messages) { v, m ->
            val row = ItemSupportMessageBinding.bind(v)
            row.root.gravity = if (m.fromUser) Gravity.END else Gravity.START
            row.tvMsgText.text = m.text
            row.tvMsgText.setBackgroundResource(if (m.fromUser) R.drawable.bg_chip_purple else R.drawable.bg_status_gray)
            row.tvMsgText.setTextColor(if (m.fromUser) Color.WHITE else Color.parseColor("#111827"))
            // The meta line is "You" or "Support", then the time joined by " · ". It is just the
            // sender when createdAt is null.
            row.tvMsgMeta.text = listOfNotNull(if (m.fromUser) "You" else "Support", m.createdAt).joinToString(" · ")
        }
        // Jumps to the last message after a redraw. This is skipped for an empty list, which would
        // give position -1.
        if (messages.isNotEmpty()) b.rvMessages.scrollToPosition(messages.size - 1)
    }

    private fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
