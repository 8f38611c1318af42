/*
 * Builds the home screen: it requests the dashboard from the API and fills in the notice, wallet
 * balance, feature cards, banner carousel and market list. Data goes from reload through
 * bindBanners and bindMarkets to renderMarketCards, which inflates one card per market and styles
 * it in bindMarketCard. The market area shows one panel at a time (skeleton, empty, error or
 * list), switched only through setMarketsState. A swipe, a retry button, resuming the screen or a
 * marketsChanged event each start a reload. Shared state is the nullable view binding, the full
 * market list, the hasMarketsContent flag and the last WhatsApp number, and the search box filters
 * the stored list locally without a network call.
 */
package com.cysavik.app.ui.home

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.model.BannerModel
import com.cysavik.app.data.model.MarketModel
import com.cysavik.app.databinding.FragmentHomeBinding
import com.cysavik.app.databinding.ItemMarketCardBinding
import com.cysavik.app.ui.content.ChartDetailActivity
import com.cysavik.app.ui.play.SubgamesActivity
import com.cysavik.app.ui.special.SpecialListActivity
import com.cysavik.app.ui.wallet.DepositActivity
import com.cysavik.app.ui.wallet.WithdrawActivity
import com.cysavik.app.util.AppEvents
import com.cysavik.app.util.SlowNetworkHint
import com.cysavik.app.util.UiStateViews
import com.cysavik.app.util.WalletBalance

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the binding getter throws while it is
     * null, so code that can run after the view is gone reads _binding instead.
     */
    private var _binding: FragmentHomeBinding? = null
    private val binding get() = _binding!!

    /**
     * Last number sent by the dashboard; it stays empty until a successful load, and openWhatsApp
     * checks it before use.
     */
    private var whatsapp = ""
    /**
     * Created only when an activity is attached, so every use is a null-safe call.
     */
    private var slowHint: SlowNetworkHint? = null

    /**
     * Read again on each access rather than cached.
     */
    private val prefs get() = Trust777App.instance.prefs

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val act = activity
        if (act != null) {
            // Uses the view's lifecycle scope so the hint's work ends with the view.
            slowHint = SlowNetworkHint(act, viewLifecycleOwner.lifecycleScope)
        }
        binding.swipeRefresh.setOnRefreshListener { reload() }

        binding.btnAddMoney.setOnClickListener {
            startActivity(Intent(requireContext(), DepositActivity::class.java))
        }
        binding.btnWithdraw.setOnClickListener {
            startActivity(Intent(requireContext(), WithdrawActivity::class.java))
        }
        setupMarketSearch()

        binding.cardStarline.ivIcon.setImageResource(R.drawable.ic_lucide_zap)
        binding.cardStarline.tvTitle.text = getString(R.string.starline_games)
        binding.cardStarline.tvCta.text = getString(R.string.play)
        binding.cardStarline.root.setOnClickListener {
            startActivity(Intent(requireContext(), SpecialListActivity::class.java).putExtra("kind", "starline"))
        }

        binding.cardGali.ivIcon.setImageResource(R.drawable.ic_lucide_chart)
        binding.cardGali.tvTitle.text = getString(R.string.tab_gali)
        binding.cardGali.tvCta.text = getString(R.string.play)
        binding.cardGali.root.setOnClickListener {
            startActivity(Intent(requireContext(), SpecialListActivity::class.java).putExtra("kind", "gali"))
        }

        binding.cardWhatsapp.ivIcon.setImageResource(R.drawable.ic_whatsapp)
        binding.cardWhatsapp.ivIcon.setColorFilter(Color.WHITE)
        (binding.cardWhatsapp.ivIcon.parent as? View)?.setBackgroundResource(R.drawable.bg_fab_whatsapp)
        binding.cardWhatsapp.tvTitle.text = "WhatsApp"
        binding.cardWhatsapp.tvCta.text = "Chat with Us →"
        binding.cardWhatsapp.tvCta.setTextColor(Color.parseColor("#128C7E"))
        binding.cardWhatsapp.root.setOnClickListener { openWhatsApp() }

        // The retry button on the error panel starts a full reload, which shows the skeleton
        // again.
        UiStateViews.bindError(binding.stateError.root, onRetry = { reload() })

        viewLifecycleOwner.lifecycleScope.launch {
            // Collects only while the view is at least STARTED, so events that arrive in the
            // background don't trigger network calls.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Soft reload, so a list already on screen stays visible while it refreshes.
                AppEvents.marketsChanged.collect { reload(soft = true) }
            }
        }

        // First load: hasMarketsContent is false here, so the skeleton shows.
        reload()
    }

    override fun onResume() {
        super.onResume()
        // Skipped until a list has loaded, so the first onResume doesn't start a second request
        // beside the one from onViewCreated.
        if (hasMarketsContent) reload(soft = true)
    }

    /**
     * True only after bindMarkets receives a non-empty list; a search with no matches keeps it
     * true. It is reset when the view is destroyed.
     */
    private var hasMarketsContent = false

    /**
     * Unfiltered list from the last successful load; the search filter always starts from it.
     */
    private var allMarkets: List<MarketModel> = emptyList()

    /**
     * With soft set and a list on screen, the skeleton is skipped and failures leave the current
     * list in place. Otherwise a failure replaces the list with the error panel.
     */
    fun reload(soft: Boolean = false) {
        if (_binding == null || !isAdded) return
        viewLifecycleOwner.lifecycleScope.launch {
            val b = _binding ?: return@launch
            b.swipeRefresh.isRefreshing = true
            if (!soft || !hasMarketsContent) {
                setMarketsState(UiStateViews.Which.SKELETON)
            }
            slowHint?.start()
            try {
                val res = RetrofitClient.api(prefs).dashboard()
                // The view can be destroyed during the request, so it is checked again after the
                // suspend.
                if (_binding == null) return@launch
                // A 401 changes no views here; the finally block still stops the spinner.
                if (res.code() == 401) return@launch
                val body = res.body()
                // All three must hold: HTTP success, the body's success flag and non-null data.
                if (res.isSuccessful && body?.success == true && body.data != null) {
                    val d = body.data
                    b.tvNotice.text = d.notice ?: ""
                    b.tvNotice.isSelected = true
                    whatsapp = d.whatsappNumber ?: ""
                    // The balance is published only when the server sends one, so a missing value
                    // leaves the previous one.
                    d.formattedBalance?.let { WalletBalance.publish(it) }
                    binding.cardStarline.root.visibility = if (d.starlineEnabled) View.VISIBLE else View.GONE
                    binding.cardGali.root.visibility = if (d.galiEnabled) View.VISIBLE else View.GONE
                    // The card shows after any successful load even with no number; the tap
                    // handler reports a missing number.
                    binding.cardWhatsapp.root.visibility = View.VISIBLE
                    bindBanners(d.banners ?: emptyList())
                    bindMarkets(d.markets ?: emptyList())
                } else {
                    if (!soft || !hasMarketsContent) {
                        UiStateViews.bindHttpError(b.stateError.root, res, customMessage = body?.message) { reload() }
                        setMarketsState(UiStateViews.Which.ERROR)
                    }
                }
            } catch (e: Exception) {
                // A request cancelled with the view is no failure; the cancellation goes on.
                if (e is CancellationException) throw e
                // Once the fragment is detached there is nothing to update.
                if (!isAdded) return@launch
                if (!soft || !hasMarketsContent) {
                    UiStateViews.bindHttpError(binding.stateError.root, null, e) { reload() }
                    setMarketsState(UiStateViews.Which.ERROR)
                }
            } finally {
                // Runs on every path, including the early returns and cancellation, so the spinner
                // never stays on.
                slowHint?.stop()
                _binding?.swipeRefresh?.isRefreshing = false
            }
        }
    }

    /**
     * Exactly one of the list and the state host is visible; inside the host only the matching
     * panel shows, and CONTENT hides all three.
     */
    private fun setMarketsState(which: UiStateViews.Which) {
        val b = _binding ?: return
        val showList = which == UiStateViews.Which.CONTENT
        b.marketsList.visibility = if (showList) View.VISIBLE else View.GONE
        b.marketsStateHost.visibility = if (showList) View.GONE else View.VISIBLE
        b.stateSkeleton.root.visibility = if (which == UiStateViews.Which.SKELETON) View.VISIBLE else View.GONE
        b.stateEmpty.root.visibility = if (which == UiStateViews.Which.EMPTY) View.VISIBLE else View.GONE
        b.stateError.root.visibility = if (which == UiStateViews.Which.ERROR) View.VISIBLE else View.GONE
        b.tvEmpty.visibility = View.GONE
    }

    private fun setupMarketSearch() {
        val et = binding.etMarketSearch
        val clear = binding.btnClearMarketSearch
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Fires on every change, including the programmatic setText("") from the clear button.
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString().orEmpty()
                clear.visibility = if (q.isNotBlank()) View.VISIBLE else View.GONE
                // Only visibility is set here; renderMarketCards writes the hint's text.
                binding.tvMarketSearchHint.visibility = if (q.isBlank()) View.GONE else View.VISIBLE
                applyMarketFilter(q)
            }
        })
        clear.setOnClickListener {
            // Clearing the text goes through the watcher, which renders the full list again.
            et.setText("")
            et.clearFocus()
        }
    }

    internal fun applyMarketFilter(query: String) {
        // After an empty load both conditions hold, so typing leaves the empty panel alone instead
        // of showing "0 matches".
        if (!hasMarketsContent && allMarkets.isEmpty()) return
        // Case-insensitive substring match on name, initials and status text; for example " MIL "
        // becomes "mil" and matches a market named "Milan Day".
        val q = query.trim().lowercase()
        val filtered = if (q.isEmpty()) {
            allMarkets
        } else {
            allMarkets.filter { m ->
                m.name.lowercase().contains(q) ||
                    m.initials.lowercase().contains(q) ||
                    m.statusText.lowercase().contains(q)
            }
        }
        // A query of only spaces trims to empty, so the full list shows with no count hint.
        renderMarketCards(filtered, fromSearch = q.isNotEmpty())
    }

    private fun bindMarkets(markets: List<MarketModel>) {
        // Stored first so the filter below works on the new data.
        allMarkets = markets
        // The current search text is re-applied, so a refresh keeps the user's filter.
        val q = binding.etMarketSearch.text?.toString().orEmpty()
        if (markets.isEmpty()) {
            // Cleared so later soft reloads show the skeleton and error panels again.
            hasMarketsContent = false
            binding.marketsList.removeAllViews()
            UiStateViews.bindEmpty(
                binding.stateEmpty.root,
                title = getString(R.string.empty_markets_title),
                subtitle = getString(R.string.empty_markets_body),
                ctaText = getString(R.string.retry),
                onCta = { reload() },
                emoji = "\uD83C\uDFB2",
            )
            setMarketsState(UiStateViews.Which.EMPTY)
            return
        }
        hasMarketsContent = true
        if (q.isNotBlank()) {
            applyMarketFilter(q)
        } else {
            renderMarketCards(markets, fromSearch = false)
        }
    }

    private fun renderMarketCards(markets: List<MarketModel>, fromSearch: Boolean) {
        // Every render rebuilds all cards from scratch.
        binding.marketsList.removeAllViews()
        if (markets.isEmpty()) {
            setMarketsState(UiStateViews.Which.EMPTY)
            UiStateViews.bindEmpty(
                binding.stateEmpty.root,
                title = if (fromSearch) "No markets found" else getString(R.string.empty_markets_title),
                subtitle = if (fromSearch) {
                    "Try another name — e.g. Kalyan, Milan, Main Bazar"
                } else {
                    getString(R.string.empty_markets_body)
                },
                ctaText = if (fromSearch) "Clear search" else getString(R.string.retry),
                onCta = {
                    if (fromSearch) binding.etMarketSearch.setText("") else reload()
                },
                emoji = if (fromSearch) "\uD83D\uDD0D" else "\uD83C\uDFB2",
            )
            // The "0 matches" text is set every time but shown only for a search.
            binding.tvMarketSearchHint.text = "0 matches"
            binding.tvMarketSearchHint.visibility = if (fromSearch) View.VISIBLE else View.GONE
            return
        }
        setMarketsState(UiStateViews.Which.CONTENT)
        if (fromSearch) {
            binding.tvMarketSearchHint.text =
                "${markets.size} market${if (markets.size == 1) "" else "s"} found"
            binding.tvMarketSearchHint.visibility = View.VISIBLE
        } else {
            binding.tvMarketSearchHint.visibility = View.GONE
        }
        val inflater = LayoutInflater.from(requireContext())
        for (m in markets) {
            // Inflated without attaching, then added explicitly after it is bound.
            val mc = ItemMarketCardBinding.inflate(inflater, binding.marketsList, false)
            bindMarketCard(mc, m)
            binding.marketsList.addView(mc.root)
        }
    }

    private fun bindMarketCard(b: ItemMarketCardBinding, m: MarketModel) {
        b.tvMarketName.text = m.name
        // Blank initials fall back to "MK".
        b.tvInitials.text = m.initials.ifBlank { "MK" }
        b.tvOpenTime.text = m.openTime
        b.tvCloseTime.text = m.closeTime
        b.tvResultDisplay.text = m.resultDisplay
        b.tvStatusBadge.text = m.statusText
        val ctx = requireContext()
        // Chart for the market.
        b.btnChart.visibility = View.VISIBLE
        b.btnChart.setOnClickListener {
            startActivity(Intent(ctx, ChartDetailActivity::class.java)
                .putExtra("type", "main").putExtra("game_id", m.id).putExtra("game_name", m.name))
        }
        // isPlayable picks both the card style and what a tap does; each branch sets the play and
        // lock buttons' visibility and listeners.
        if (m.isPlayable) {
            b.cardRoot.setCardBackgroundColor(Color.WHITE)
            b.cardRoot.setStrokeColor(Color.parseColor("#FCE8EC"))
            b.topLine.setBackgroundResource(R.drawable.bg_top_accent_open)
            b.tvInitials.setBackgroundResource(R.drawable.bg_avatar_open)
            b.btnPlay.visibility = View.VISIBLE
            b.btnLocked.visibility = View.GONE
            b.tvClosedLabel.visibility = View.GONE
            val go = View.OnClickListener {
                startActivity(Intent(ctx, SubgamesActivity::class.java)
                    .putExtra("game_id", m.id).putExtra("game_name", m.name)
                    .putExtra("default_bet_on", m.defaultBetOn.orEmpty().ifBlank { "open" }))
            }
            b.cardRoot.setOnClickListener(go)
            b.btnPlay.setOnClickListener(go)
            b.btnLocked.setOnClickListener(null)
            b.tvStatusBadge.setBackgroundResource(R.drawable.bg_badge_green)
            b.tvStatusBadge.setTextColor(ContextCompat.getColor(ctx, R.color.green_dark))
        } else {
            // Locked: tapping a closed market card or its lock button
            // opens the "Market Closed" times dialog.
            b.cardRoot.setCardBackgroundColor(Color.parseColor("#FFFBFB"))
            b.cardRoot.setStrokeColor(Color.parseColor("#477A0C1F"))
            b.topLine.setBackgroundResource(R.drawable.bg_top_accent_closed)
            b.tvInitials.setBackgroundResource(R.drawable.bg_avatar_closed)
            b.btnPlay.visibility = View.GONE
            b.btnLocked.visibility = View.VISIBLE
            b.tvClosedLabel.visibility = View.GONE
            // Replaces the server's status text for any market that can't be played.
            b.tvStatusBadge.text = "Closed"
            b.tvStatusBadge.setBackgroundResource(R.drawable.bg_badge_red)
            b.tvStatusBadge.setTextColor(ContextCompat.getColor(ctx, R.color.brand_deep))
            val info = View.OnClickListener { showMarketClosedDialog(m.name, m.openTime, m.closeTime) }
            b.cardRoot.setOnClickListener(info)
            b.btnLocked.setOnClickListener(info)
            b.btnPlay.setOnClickListener(null)
        }
    }

    /** "Market Closed" times dialog. */
    private fun showMarketClosedDialog(name: String, openTime: String, closeTime: String) {
        // Without a context (fragment detached) no dialog is shown.
        val ctx = context ?: return
        val view = layoutInflater.inflate(R.layout.dialog_market_closed, null, false)
        view.findViewById<TextView>(R.id.tvMcTimes).text =
            listOf(openTime.ifBlank { "—" }, closeTime.ifBlank { "—" }).joinToString(" – ")
        view.findViewById<TextView>(R.id.tvMcName).text = name
        val dlg = AlertDialog.Builder(ctx).setView(view).create()
        // A transparent window lets the dialog layout's own background show.
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<TextView>(R.id.btnMcClose).setOnClickListener { dlg.dismiss() }
        dlg.show()
        // Sized after show(); for example a 1080 px wide screen gives int(950.4) = 950 px.
        dlg.window?.setLayout((resources.displayMetrics.widthPixels * 0.88f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun bindBanners(banners: List<BannerModel>) {
        // An empty list only hides the carousel and leaves the old adapter attached.
        if (banners.isEmpty()) {
            binding.rvBanners.visibility = View.GONE
            return
        }
        binding.rvBanners.visibility = View.VISIBLE
        // Each call makes a new layout manager and an adapter bound to this banners list.
        binding.rvBanners.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.rvBanners.adapter = object : RecyclerView.Adapter<BannerVH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerVH {
                val iv = ImageView(parent.context)
                // Carousel card: ~88% of screen width, generous rounded radius.
                iv.layoutParams = RecyclerView.LayoutParams(
                    (parent.resources.displayMetrics.widthPixels * 0.88f).toInt(), RecyclerView.LayoutParams.MATCH_PARENT
                ).apply { setMargins(0, 0, (12 * iv.resources.displayMetrics.density).toInt(), 0) }
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                iv.clipToOutline = true
                iv.background =
                    GradientDrawable()
                        .apply { cornerRadius = 16 * iv.resources.displayMetrics.density; setColor(0xFFE5E7EB.toInt()) }
                return BannerVH(iv)
            }
            override fun onBindViewHolder(holder: BannerVH, position: Int) {
                val b = banners[position]
                // A null URL becomes empty. A path starting with "/" is joined to the base URL
                // with its trailing slashes removed, so base "B/" and "/x.png" give "B/x.png".
                val url = (b.imageUrl ?: "").let { if (it.startsWith("/")) prefs.baseUrl.trimEnd('/') + it else it }
                Glide.with(holder.iv).load(url).centerCrop().into(holder.iv)
            }
            override fun getItemCount() = banners.size
        }
    }

    private fun openWhatsApp() {
        // Keeps only digits, so spaces, a plus sign and dashes are dropped; fewer than 10 digits
        // counts as not configured.
        val num = whatsapp.filter { it.isDigit() }
        if (num.length < 10) { Toast.makeText(requireContext(), "WhatsApp number not configured", Toast.LENGTH_SHORT).show(); return }
        // Opens the chat link built from the digits; if starting the activity throws, a toast is
        // shown instead.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$num"))) }
        catch (e: Exception) { Toast.makeText(requireContext(), "WhatsApp not available", Toast.LENGTH_SHORT).show() }
    }

    /**
     * The ImageView is both the holder's root and the view Glide loads into.
     */
    class BannerVH(val iv: ImageView) : RecyclerView.ViewHolder(iv)

    /**
     * Resetting the flag makes the next view's first load show the skeleton; allMarkets is kept.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null; hasMarketsContent = false }
}
