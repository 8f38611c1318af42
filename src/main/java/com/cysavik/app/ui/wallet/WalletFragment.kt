/*
 * Builds the wallet screen from five tiles that each open an activity, a refresh button and a
 * balance label. The label is written only by the WalletBalance observer, while reload fetches the
 * balance over the API and publishes it, so the first load, onResume and the refresh button all
 * reach the label by that one route. The nullable binding exists only between onCreateView and
 * onDestroyView, and the coroutine rechecks it because a request can finish after the view is
 * gone.
 */
package com.cysavik.app.ui.wallet

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.prefs.AppPrefs
import com.cysavik.app.databinding.FragmentWalletBinding
import com.cysavik.app.databinding.ItemWalletTileBinding
import com.cysavik.app.util.WalletBalance
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Wallet page = Deposit / Withdraw actions + 3 history tiles. */
class WalletFragment : Fragment() {

    private var _binding: FragmentWalletBinding? = null
    /**
     * Throws if read outside the view's lifetime, which is why the asynchronous code checks
     * _binding instead.
     */
    private val binding get() = _binding!!
    /**
     * Looked up on every access rather than stored in the fragment.
     */
    private val prefs: AppPrefs get() = Trust777App.instance.prefs

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentWalletBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Colours are passed as hex strings and parsed in setupTile, where a malformed value would
        // make Color.parseColor throw IllegalArgumentException.
        setupTile(binding.tileDeposit, R.drawable.ic_lucide_plus, "Deposit", "Add money to wallet",
            "#DCFCE7", "#16A34A") {
            startActivity(Intent(requireContext(), DepositActivity::class.java))
        }
        setupTile(binding.tileWithdraw, R.drawable.ic_lucide_arrow_up, "Withdraw", "Withdraw your winnings",
            "#FEE2E2", "#EF4444") {
            startActivity(Intent(requireContext(), WithdrawActivity::class.java))
        }
        setupTile(binding.tileTx, R.drawable.ic_lucide_history, "Transaction History", "All credits & debits",
            "#FCE8EC", "#7A0C1F") {
            // All three history tiles open HistoryActivity and differ only by the "type" extra:
            // "tx", "deposit" or "withdraw".
            startActivity(Intent(requireContext(), HistoryActivity::class.java).putExtra("type", "tx"))
        }
        setupTile(binding.tileDepHist, R.drawable.ic_lucide_credit_card, "Deposit History", "Track your deposits",
            "#FCE8EC", "#7A0C1F") {
            startActivity(Intent(requireContext(), HistoryActivity::class.java).putExtra("type", "deposit"))
        }
        setupTile(binding.tileWdHist, R.drawable.ic_lucide_wallet_cards, "Withdrawal History", "Track your withdrawals",
            "#FCE8EC", "#7A0C1F") {
            startActivity(Intent(requireContext(), HistoryActivity::class.java).putExtra("type", "withdraw"))
        }

        binding.btnWalletRefresh.isClickable = true
        binding.btnWalletRefresh.isFocusable = true
        binding.btnWalletRefresh.setOnClickListener {
            // Cancelling and resetting to 0 first makes a tap during a spin start a fresh full
            // turn, since rotationBy adds to the current angle and would otherwise stop at an odd
            // one.
            it.animate().cancel()
            it.rotation = 0f
            it.animate().rotationBy(360f).setDuration(550).start()
            reload(showFeedback = true)
        }

        // Tied to viewLifecycleOwner so updates stop once the view is destroyed.
        WalletBalance.observe(viewLifecycleOwner) { raw ->
            _binding?.tvWalletBalance?.text = WalletBalance.formatRupee(raw)
        }
        // onResume also calls reload, so the first display of the page can send two balance
        // requests.
        reload(showFeedback = false)
    }

    private fun setupTile(
        tile: ItemWalletTileBinding,
        iconRes: Int,
        title: String,
        sub: String,
        iconBgHex: String,
        iconFgHex: String,
        click: () -> Unit
    ) {
        val iconBg = Color.parseColor(iconBgHex)
        val iconFg = Color.parseColor(iconFgHex)
        tile.ivTileIcon.setImageResource(iconRes)
        tile.ivTileIcon.setColorFilter(iconFg)
        tile.flTileIcon.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Converts 12dp to pixels, so a density of 3.0 gives a 36px radius.
            cornerRadius = 12f * resources.displayMetrics.density
            setColor(iconBg)
        }
        tile.tvTileTitle.text = title
        tile.tvTileSub.text = sub
        tile.root.setOnClickListener { click() }
    }

    fun reload(showFeedback: Boolean = false) {
        // Returns before launching when there is no view, because viewLifecycleOwner throws
        // without one.
        if (_binding == null || !isAdded) return
        viewLifecycleOwner.lifecycleScope.launch {
            if (_binding == null || !isAdded) return@launch
            try {
                val res = RetrofitClient.api(prefs).walletBalance()
                // The view may have been destroyed while the request was suspended, so nothing is
                // touched after that.
                if (_binding == null) return@launch
                // A balance is published only for a 2xx response whose body reports success, and a
                // null formattedBalance is passed on unchanged.
                if (res.isSuccessful && res.body()?.success == true) {
                    WalletBalance.publish(res.body()?.data?.formattedBalance)
                    if (showFeedback && isAdded) {
                        Toast.makeText(requireContext(), "Balance updated", Toast.LENGTH_SHORT).show()
                    }
                } else if (res.code() != 401 && showFeedback && isAdded) {
                    // Reached only for a manual refresh that did not get a 401: it shows the
                    // server's message, or "Refresh failed" when there is none.
                    Toast.makeText(
                        requireContext(),
                        res.body()?.message ?: "Refresh failed",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // A request cancelled with the view is no failure; the cancellation goes on.
                if (e is CancellationException) throw e
                // For automatic loads, network and parsing errors are silent and the label keeps
                // the last published balance.
                if (showFeedback && isAdded) {
                    Toast.makeText(
                        requireContext(),
                        R.string.network_error,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the fragment returns to the foreground, such as after a deposit or
        // withdraw screen closes, and shows no toasts.
        reload(showFeedback = false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Later checks in the coroutine see null from here on and stop.
        _binding = null
    }
}
