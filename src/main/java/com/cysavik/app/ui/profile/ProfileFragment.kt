/*
 * Shows the signed-in user's profile screen, with name, mobile, wallet balance, winnings, spending
 * and loyalty progress, plus a set of tappable tiles that open account activities or log out.
 * Cached preferences are bound first, then a coroutine fetches the profile from the API and
 * overwrites those fields, writing name and mobile back to preferences. The balance text follows
 * WalletBalance, which the fetch publishes to instead of setting the view directly. Each resume
 * repeats the local bind and the fetch, and onDestroyView clears the binding, so code that may run
 * after the view is gone checks _binding first.
 */
package com.cysavik.app.ui.profile

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.databinding.FragmentProfileBinding
import com.cysavik.app.databinding.ItemWalletTileBinding
import com.cysavik.app.ui.account.BankDetailsActivity
import com.cysavik.app.ui.main.MainActivity
import com.cysavik.app.ui.system.AppUpdateActivity
import com.cysavik.app.util.WalletBalance
import kotlinx.coroutines.launch

class ProfileFragment : Fragment() {

    private var _binding: FragmentProfileBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws, so
     * late callbacks use _binding instead.
     */
    private val binding get() = _binding!!
    private val prefs get() = Trust777App.instance.prefs

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        bindLocal()
        setupTiles()
        // Tied to viewLifecycleOwner so updates stop with the view; the safe call still guards a
        // publish that lands after onDestroyView.
        WalletBalance.observe(viewLifecycleOwner) { clean ->
            _binding?.tvBal?.text = WalletBalance.formatRupee(clean)
        }
        loadProfile()
    }

    private fun setupTiles() {
        setupTile(binding.tileEdit, R.drawable.ic_lucide_pen, getString(R.string.edit_profile), getString(R.string.account_details), "#FCE8EC", "#7A0C1F") {
            startActivity(Intent(requireContext(), EditProfileActivity::class.java))
        }
        setupTile(binding.tileBank, R.drawable.ic_lucide_credit_card, getString(R.string.bank_details), "Account, UPI", "#FCE8EC", "#7A0C1F") {
            startActivity(Intent(requireContext(), BankDetailsActivity::class.java))
        }
        setupTile(binding.tileMpin, R.drawable.ic_lucide_lock, getString(R.string.change_mpin), getString(R.string.hint_mpin), "#FCE8EC", "#7A0C1F") {
            startActivity(Intent(requireContext(), ChangeMpinActivity::class.java))
        }
        setupTile(binding.tileAppLock, R.drawable.ic_lucide_fingerprint,
            getString(R.string.app_lock), getString(R.string.unlock_biometric),
            "#FCE8EC", "#7A0C1F") {
            startActivity(Intent(requireContext(), AppLockActivity::class.java))
        }
        setupTile(binding.tileNotif, R.drawable.ic_lucide_bell, getString(R.string.notifications), getString(R.string.push_notifications), "#FCE8EC", "#7A0C1F") {
            startActivity(Intent(requireContext(), NotificationsActivity::class.java))
        }
        setupTile(binding.tileAppUpdate, R.drawable.ic_lucide_refresh,
            "Check Updates", "Version & APK releases",
            "#FCE8EC", "#7A0C1F") {
            startActivity(Intent(requireContext(), AppUpdateActivity::class.java))
        }
        // The safe cast makes this tap do nothing when the host activity is not MainActivity.
        setupTile(binding.tileLogout, R.drawable.ic_lucide_logout, getString(R.string.logout), getString(R.string.logout), "#FEE2E2", "#EF4444") {
            (activity as? MainActivity)?.forceLogout()
        }
        // Runs after setupTile, which sets no title colour, so only the logout title is red.
        binding.tileLogout.tvTileTitle.setTextColor(Color.parseColor("#DC2626"))
    }

    private fun setupTile(tile: ItemWalletTileBinding, iconRes: Int, title: String, sub: String, bgHex: String, fgHex: String, click: () -> Unit) {
        tile.ivTileIcon.setImageResource(iconRes)
        tile.ivTileIcon.setColorFilter(Color.parseColor(fgHex))
        tile.flTileIcon.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Converts 12dp to pixels, e.g. a density of 2.75 gives a 33px radius.
            cornerRadius = 12f * resources.displayMetrics.density
            setColor(Color.parseColor(bgHex))
        }
        tile.tvTileTitle.text = title
        tile.tvTileSub.text = sub
        tile.root.setOnClickListener { click() }
    }

    /**
     * Fills the header from preferences alone, so values appear without waiting for the network; a
     * null or blank name shows "User" and a null mobile shows empty text.
     */
    private fun bindLocal() {
        val name = prefs.userName?.takeIf { it.isNotBlank() } ?: "User"
        val m = prefs.userMobile ?: ""
        binding.tvName.text = name
        binding.tvMobile.text = m
        binding.tvBal.text = WalletBalance.formatRupee(WalletBalance.current(prefs))
    }

    private fun loadProfile() {
        lifecycleScope.launch {
            try {
                val res = RetrofitClient.api(prefs).profileMe()
                // A 401 leaves the screen with its local values and does nothing more here.
                if (res.code() == 401) return@launch
                res.body()?.data?.let { data ->
                    data.user?.let { u ->
                        val name = u.name?.takeIf { it.isNotBlank() } ?: "User"
                        // Cached so the next bindLocal shows the latest server values before the
                        // request returns, and cached first, so a view gone meanwhile loses none.
                        prefs.userName = name
                        prefs.userMobile = u.mobile
                        if (_binding == null) return@launch
                        binding.tvName.text = name
                        binding.tvMobile.text = u.mobile ?: ""
                        binding.tvUserId.text = "#${u.id}"
                    }
                    // The balance view is not set here; publishing lets the observer from
                    // onViewCreated update tvBal.
                    data.formattedBalance?.let { WalletBalance.publish(it) }
                    // Without a server-formatted string the raw amount is truncated, e.g. 250.75
                    // shows "₹250".
                    binding.tvWon.text = "₹${data.formattedTotalWon ?: data.totalWon.toInt()}"
                    binding.tvSpend.text = "₹${data.formattedTotalSpend ?: data.totalSpend.toInt()}"
                    data.loyalty?.let { ly ->
                        binding.tvLevel.text = "Next level: ${ly.nextLevel ?: "Silver"}"
                        binding.tvToGo.text = "To go: ₹${ly.formattedToGo ?: ly.toGo.toInt()}"
                        // Scales a percentage to a 0–1000 range: 45.5 becomes 455, and 120 becomes
                        // 1200, clamped to 1000.
                        binding.progressLevel.progress = (ly.progressPct * 10).toInt().coerceIn(0, 1000)
                    }
                }
            } catch (e: Exception) {
                // Failures leave the locally bound values in place.
            }
        }
    }

    /**
     * Does nothing when no view exists; otherwise it rebinds cached values and starts a new fetch.
     */
    fun reload() {
        if (_binding == null) return
        bindLocal()
        loadProfile()
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
