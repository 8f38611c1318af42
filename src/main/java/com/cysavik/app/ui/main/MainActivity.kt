/*
 * Runs the signed-in main screen: a header with a balance chip, a side drawer of shortcuts and a
 * five-tab bottom bar that swaps one fragment at a time into a single container. Tab choices go
 * through selectTab, which keeps activeTab and activeDrawerKey in step, repaints both navigation
 * surfaces and replaces the fragment. The balance reaches the header by publishing to
 * WalletBalance and observing it, and it is fetched on create, on resume, on wallet-change events
 * and from the refresh button. A logged-out user is sent to login before any view is built, and
 * the drawer must be set up before the first tab is selected.
 */
package com.cysavik.app.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.prefs.AppPrefs
import com.cysavik.app.databinding.ActivityMainBinding
import com.cysavik.app.databinding.ItemBottomTabBinding
import com.cysavik.app.databinding.LayoutBottomNavBinding
import com.cysavik.app.databinding.LayoutDrawerBinding
import com.cysavik.app.push.FcmRegistrar
import com.cysavik.app.ui.auth.LoginActivity
import com.cysavik.app.ui.bids.BidsFragment
import com.cysavik.app.ui.content.ChartsActivity
import com.cysavik.app.ui.content.ContactActivity
import com.cysavik.app.ui.content.LanguageSelectActivity
import com.cysavik.app.ui.content.NoticeActivity
import com.cysavik.app.ui.content.VideosActivity
import com.cysavik.app.ui.home.HomeFragment
import com.cysavik.app.ui.profile.NotificationsActivity
import com.cysavik.app.ui.profile.ProfileFragment
import com.cysavik.app.ui.special.SpecialListActivity
import com.cysavik.app.ui.support.SupportFragment
import com.cysavik.app.ui.system.AppUpdateActivity
import com.cysavik.app.ui.system.PermissionDeniedActivity
import com.cysavik.app.ui.wallet.HistoryActivity
import com.cysavik.app.ui.wallet.WalletFragment
import com.cysavik.app.util.AppEvents
import com.cysavik.app.util.AppUpdateManager
import com.cysavik.app.util.RealtimeResultsWatcher
import com.cysavik.app.util.WalletBalance
import com.cysavik.app.util.WalletBalancePoller

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var bottom: LayoutBottomNavBinding
    private lateinit var drawer: LayoutDrawerBinding
    private val prefs: AppPrefs get() = Trust777App.instance.prefs

    /**
     * Index 0..4 in bottom-bar order: Home, Wallet, Bids, Profile, Support. The back handler uses
     * it to choose between going back to Home and asking to exit.
     */
    private var activeTab = 0
    /**
     * Last fragment handed to loadFragment. refreshAll falls back to it when the container lookup
     * returns null.
     */
    private var currentFragment: Fragment? = null
    /**
     * Key of the highlighted drawer row. Both drawer taps and selectTab set it, so switching tabs
     * from the bottom bar also moves the highlight.
     */
    private var activeDrawerKey = "home"

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity is started.
     */
    private val notifPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return@registerForActivityResult
        if (granted) {
            prefs.notifPermissionAsked = true
        } else {
            // First deny keeps the system dialog. A second deny routes to the
            // full-screen explainer.
            val askedBefore = prefs.notifPermissionAsked
            prefs.notifPermissionAsked = true
            // Rationale is false both before the first request and after the system stops offering
            // the dialog, so the stored flag tells the two apart. On a first denial askedBefore is
            // false and nothing opens. On a later denial with rationale false the explainer screen
            // opens.
            val permanentlyDenied = !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            if (askedBefore && permanentlyDenied) {
                startActivity(
                    Intent(this, PermissionDeniedActivity::class.java)
                        .putExtra("body", getString(R.string.permission_notifications_body))
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before binding is inflated. On this path none of the setup, watchers or back
        // handler below is installed.
        if (!prefs.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The drawer and bottom bar are included layouts, so their bindings are bound to the
        // included roots instead of being inflated.
        drawer = LayoutDrawerBinding.bind(binding.drawerPanel.root)
        bottom = LayoutBottomNavBinding.bind(binding.bottomNavInclude.root)

        // setupDrawer must come before the first selectTab, which calls notifyDataSetChanged on
        // drawer.rvDrawer. setupBottomNav paints the tabs while activeTab is still 0.
        setupHeader()
        setupDrawer()
        setupBottomNav()
        AppUpdateManager.checkAppUpdate(this)

        // Each published balance is drawn through applyHeaderBalanceUi, the same path that
        // onResume and updateHeaderBalance use.
        WalletBalance.observe(this) { clean -> applyHeaderBalanceUi(clean) }

        // Only a fresh launch picks a tab. After recreation the fragment manager restores the
        // fragment it already held.
        if (savedInstanceState == null) {
            // Out-of-range extras are clamped: 7 becomes 4 (Support) and -1 becomes 0 (Home).
            val openTab = intent.getIntExtra(EXTRA_OPEN_TAB, 0).coerceIn(0, 4)
            selectTab(openTab)
        }
        refreshBalance()
        // Re-upload the FCM token on every open.
        FcmRegistrar.reuploadIfLoggedIn(this)
        requestNotificationPermissionIfNeeded()

        // onResume calls both start methods again, so on a first launch each one is called twice
        // in a row.
        RealtimeResultsWatcher.start(lifecycleScope, prefs)
        WalletBalancePoller.start(lifecycleScope, prefs)

        // The collector lives until lifecycleScope is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            AppEvents.walletChanged.collect { refreshBalance() }
        }

        // Back first closes an open drawer, then returns to Home from any other tab, and only on
        // Home asks to exit.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (::binding.isInitialized &&
                    binding.drawerLayout.isDrawerOpen(GravityCompat.START)
                ) {
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                    return
                }
                if (activeTab != 0) {
                    selectTab(0)
                } else {
                    showExitConfirmDialog()
                }
            }
        })
    }

    /** Styled exit confirmation dialog. */
    private fun showExitConfirmDialog() {
        // The root is null and attachToRoot is false because the dialog supplies the parent when
        // setView is applied.
        val dv = layoutInflater.inflate(R.layout.dialog_exit_app, null, false)
        val dlg = AlertDialog.Builder(this)
            .setView(dv)
            .setCancelable(true)
            .create()
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dv.findViewById<TextView>(R.id.btnExitStay)
            .setOnClickListener { dlg.dismiss() }
        dv.findViewById<TextView>(R.id.btnExitConfirm)
            .setOnClickListener {
                dlg.dismiss()
                // finishAffinity closes this activity and every activity below it in the task with
                // the same affinity, not only this screen.
                finishAffinity()
            }
        dlg.show()
        // The size is set after show() so the window already exists. It is 88% of the screen
        // width: 1080 px gives 950.
        dlg.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.88f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onDestroy() {
        // Stops the watchers and poller that onCreate and onResume started with this activity's
        // scope.
        RealtimeResultsWatcher.stop()
        WalletBalancePoller.stop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Shows the stored balance at once, while refreshBalance fetches a fresh value in the
        // background.
        applyHeaderBalanceUi(WalletBalance.current(prefs))
        refreshBalance()
        // Keeps the watchers from being restarted while the activity is being torn down, for
        // example right after finishAffinity.
        if (!isFinishing) {
            RealtimeResultsWatcher.start(lifecycleScope, prefs)
            WalletBalancePoller.start(lifecycleScope, prefs)
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // The answer arrives in notifPermissionLauncher. This runs on each creation while the
            // permission is missing. Once the system no longer shows its dialog, the request is
            // denied without a prompt and the second-denial rule opens the explainer.
            notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** Called when MainActivity is reused; switches to the requested tab. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see the new extras.
        setIntent(intent)
        // The default of -1 and the range check leave the current tab unchanged when no valid tab
        // is given. onCreate clamps instead.
        val tab = intent.getIntExtra(EXTRA_OPEN_TAB, -1)
        if (tab in 0..4) selectTab(tab)
    }

    // ---------- Header ----------
    private fun setupHeader() {
        binding.btnMenu.setOnClickListener {
            binding.drawerLayout.openDrawer(GravityCompat.START)
            // Reloaded on each open so the name, mobile and balance show the latest stored values.
            refreshDrawerUser()
        }
        binding.btnRefresh.apply {
            isClickable = true
            isFocusable = true
            setOnClickListener {
                // The button stays disabled through the 550 ms spin so repeat taps cannot stack
                // refreshes. Cancelling and resetting the rotation starts each spin from 0.
                isEnabled = false
                animate().cancel()
                rotation = 0f
                animate().rotationBy(360f).setDuration(550).withEndAction {
                    isEnabled = true
                }.start()
                refreshAll()
            }
        }
        binding.chipWallet.setOnClickListener { selectTab(1) }
        binding.btnBell.setOnClickListener { startActivity(Intent(this, NoticeActivity::class.java)) }
        binding.imgLogo.setOnClickListener { selectTab(0) }
    }

    // ---------- Drawer ----------
    private fun setupDrawer() {
        refreshDrawerUser()
        drawer.btnDrawerClose.setOnClickListener { binding.drawerLayout.closeDrawer(GravityCompat.START) }
        drawer.btnDrawerLogout.setOnClickListener { forceLogout() }
        drawer.ivDrawerLogout.setColorFilter(Color.parseColor("#EF4444"))

        // Each row pairs a highlight key with an action. selectTab maps tabs back onto these keys,
        // so tab 3 highlights "settings" and tab 4 highlights "contact".
        val items = listOf(
            DrawerItem("home", getString(R.string.menu_home), R.drawable.ic_lucide_home) { selectTab(0) },
            DrawerItem("chart", getString(R.string.menu_chart), R.drawable.ic_lucide_chart) {
                startActivity(Intent(this, ChartsActivity::class.java))
            },
            DrawerItem("rates", getString(R.string.menu_rates), R.drawable.ic_lucide_rates) {
                openSpecial("rates")
            },
            DrawerItem("wallet", getString(R.string.menu_wallet), R.drawable.ic_lucide_wallet) { selectTab(1) },
            DrawerItem("refer", getString(R.string.menu_refer), R.drawable.ic_lucide_gift) {
                openSpecial("refer")
            },
            DrawerItem("dep_hist", getString(R.string.menu_deposit_history), R.drawable.ic_lucide_credit_card) { openHistory("deposit") },
            DrawerItem("wd_hist", getString(R.string.menu_withdraw_history), R.drawable.ic_lucide_arrow_up) { openHistory("withdraw") },
            DrawerItem("tx_hist", getString(R.string.menu_tx_history), R.drawable.ic_lucide_file_text) { openHistory("tx") },
            DrawerItem("bids", getString(R.string.menu_bid_history), R.drawable.ic_lucide_history) { selectTab(2) },
            DrawerItem("videos", getString(R.string.menu_videos), R.drawable.ic_lucide_video) {
                startActivity(Intent(this, VideosActivity::class.java))
            },
            DrawerItem("notif", getString(R.string.menu_notifications), R.drawable.ic_lucide_bell) {
                startActivity(Intent(this, NotificationsActivity::class.java))
            },
            DrawerItem("notice", getString(R.string.menu_notice), R.drawable.ic_lucide_notice) {
                startActivity(Intent(this, NoticeActivity::class.java))
            },
            DrawerItem("contact", getString(R.string.menu_contact), R.drawable.ic_lucide_phone) {
                startActivity(Intent(this, ContactActivity::class.java))
            },
            DrawerItem("feedback", getString(R.string.menu_feedback), R.drawable.ic_lucide_message) {
                openSpecial("feedback")
            },
            DrawerItem("lang", getString(R.string.menu_language), R.drawable.ic_lucide_globe) {
                startActivity(Intent(this, LanguageSelectActivity::class.java))
            },
            DrawerItem("app_update", "Check Updates", R.drawable.ic_lucide_refresh) {
                startActivity(Intent(this, AppUpdateActivity::class.java))
            },
            DrawerItem("settings", getString(R.string.menu_settings), R.drawable.ic_lucide_settings) { selectTab(3) },
            DrawerItem("share", getString(R.string.menu_share), R.drawable.ic_lucide_share) { shareApp() }
        )

        drawer.rvDrawer.layoutManager = LinearLayoutManager(this)
        drawer.rvDrawer.adapter = object : RecyclerView.Adapter<DrawerVH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerVH =
                DrawerVH(LayoutInflater.from(parent.context).inflate(R.layout.item_drawer_row, parent, false))

            override fun getItemCount(): Int = items.size

            override fun onBindViewHolder(holder: DrawerVH, position: Int) {
                val item = items[position]
                val active = item.key == activeDrawerKey
                holder.icon.setImageResource(item.iconRes)
                holder.label.text = item.label
                // Resource 0 clears the background, so inactive rows have none.
                holder.itemView.setBackgroundResource(if (active) R.drawable.bg_drawer_item_active else 0)
                val fg = if (active) Color.parseColor("#7A0C1F") else Color.parseColor("#374151")
                val ic = if (active) Color.parseColor("#7A0C1F") else Color.parseColor("#4B5563")
                holder.label.setTextColor(fg)
                holder.icon.setColorFilter(ic)
                holder.chevron.setColorFilter(Color.parseColor("#D1D5DB"))
                holder.label.setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
                // The highlight moves before the action runs. For rows that open another activity,
                // the highlight stays on that row after returning. notifyDataSetChanged rebinds
                // every row because both the old and the new active row change.
                holder.itemView.setOnClickListener {
                    activeDrawerKey = item.key
                    notifyDataSetChanged()
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                    item.action()
                }
            }
        }
    }

    private fun openSpecial(kind: String) {
        startActivity(
            Intent(this, SpecialListActivity::class.java)
                .putExtra("kind", kind)
        )
    }

    private fun openHistory(type: String) {
        startActivity(
            Intent(this, HistoryActivity::class.java)
                .putExtra("type", type)
        )
    }

    private fun shareApp() {
        // Trimming a trailing slash avoids a doubled slash, so a base of "host/" becomes
        // "host/download-app.php".
        val base = prefs.baseUrl.trimEnd('/')
        val url = "$base/download-app.php"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "TRUST 777")
            putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text) + "\n" + url)
        }
        startActivity(Intent.createChooser(send, getString(R.string.menu_share)))
    }

    private fun refreshDrawerUser() {
        // A null or blank name shows "User". The avatar is the name's first character in upper
        // case, so "User" shows "U".
        val name = prefs.userName?.takeIf { it.isNotBlank() } ?: "User"
        drawer.tvDrawerName.text = name
        drawer.tvDrawerMobile.text = prefs.userMobile ?: ""
        val bal = prefs.balanceText ?: "0.00"
        // The rupee sign is added only when missing: "12.50" becomes "₹12.50", while "₹12.50" is
        // left as is.
        drawer.tvDrawerBal.text = if (bal.startsWith("₹")) bal else "₹$bal"
        drawer.tvDrawerAvatar.text = name.firstOrNull()?.uppercaseChar()?.toString() ?: "U"
    }

    // ---------- Bottom nav ----------
    private fun bindBottomTab(includeRoot: View, icon: Int, label: String, index: Int) {
        // Binds the included tab layout to set its icon, label and click. paintTabs binds the same
        // roots again when it recolors.
        val b = ItemBottomTabBinding.bind(includeRoot)
        b.ivTabIcon.setImageResource(icon)
        b.tvTabLabel.text = label
        includeRoot.setOnClickListener { selectTab(index) }
    }

    private fun setupBottomNav() {
        bindBottomTab(bottom.tabHome.root, R.drawable.ic_nav_home, getString(R.string.nav_home), 0)
        bindBottomTab(bottom.tabWallet.root, R.drawable.ic_nav_wallet, getString(R.string.nav_wallet), 1)
        bindBottomTab(bottom.tabBids.root, R.drawable.ic_nav_bids, getString(R.string.nav_bids), 2)
        bindBottomTab(bottom.tabProfile.root, R.drawable.ic_nav_profile, getString(R.string.nav_profile), 3)
        bindBottomTab(bottom.tabSupport.root, R.drawable.ic_nav_support, getString(R.string.nav_support), 4)
        paintTabs()
    }

    /**
     * The list order must match the indices that selectTab and setupBottomNav use, because the
     * active tab is found by position.
     */
    private fun paintTabs() {
        val tabs = listOf(
            bottom.tabHome.root,
            bottom.tabWallet.root,
            bottom.tabBids.root,
            bottom.tabProfile.root,
            bottom.tabSupport.root
        )
        val active = Color.parseColor("#7A0C1F")
        val inactive = Color.parseColor("#9CA3AF")
        tabs.forEachIndexed { idx, root ->
            val b = ItemBottomTabBinding.bind(root)
            val on = idx == activeTab
            val color = if (on) active else inactive
            b.ivTabIcon.setColorFilter(color)
            b.tvTabLabel.setTextColor(color)
            b.tvTabLabel.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
            // The dot shows only under the active tab. The others are GONE, so they take no space.
            b.vTabDot.visibility = if (on) View.VISIBLE else View.GONE
        }
    }

    private fun selectTab(index: Int) {
        activeTab = index
        // Keeps the drawer highlight matching the tab. Any index outside 1..4 falls to Home.
        activeDrawerKey = when (index) {
            1 -> "wallet"
            2 -> "bids"
            3 -> "settings"
            4 -> "contact"
            else -> "home"
        }
        paintTabs()
        drawer.rvDrawer.adapter?.notifyDataSetChanged()

        // A new fragment instance is created on every selection, even when the current tab is
        // tapped again, so that tab's view reloads.
        val fragment: Fragment = when (index) {
            1 -> WalletFragment()
            2 -> BidsFragment()
            3 -> ProfileFragment()
            4 -> SupportFragment()
            else -> HomeFragment()
        }
        loadFragment(fragment)
    }

    /**
     * Public entry for other screens to push a balance. It shows WalletBalance.current rather than
     * the raw argument, so the header shows what WalletBalance kept.
     */
    fun updateHeaderBalance(formatted: String?) {
        WalletBalance.publish(formatted, prefs)
        applyHeaderBalanceUi(WalletBalance.current(prefs))
    }

    private fun applyHeaderBalanceUi(clean: String) {
        // Makes early calls, before the views exist, do nothing. The drawer label is updated only
        // once the drawer is bound.
        if (!::binding.isInitialized) return
        val display = WalletBalance.formatRupee(clean)
        binding.tvHeaderBalance.text = display
        if (::drawer.isInitialized) {
            drawer.tvDrawerBal.text = display
        }
    }

    /**
     * Runs the fetch without waiting for it, and failures stay silent.
     */
    fun refreshBalance() {
        lifecycleScope.launch { refreshBalanceInternal(showToast = false) }
    }

    /**
     * Returns true only when the HTTP call succeeds and the body's success flag is true. A 401
     * returns false and never shows a toast.
     */
    private suspend fun refreshBalanceInternal(showToast: Boolean): Boolean {
        val res = try {
            RetrofitClient.api(prefs).walletBalance()
        } catch (e: Exception) {
            // A request cancelled with the activity is no failure; the cancellation goes on.
            if (e is CancellationException) throw e
            if (showToast) Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
            return false
        }
        // A second guard covers reading the body and publishing, so an error there also returns
        // false instead of escaping the coroutine.
        return try {
            if (res.isSuccessful && res.body()?.success == true) {
                WalletBalance.publish(res.body()?.data?.formattedBalance, prefs)
                refreshDrawerUser()
                true
            } else if (res.code() == 401) false
            else {
                if (showToast) Toast.makeText(this, res.body()?.message ?: "Refresh failed", Toast.LENGTH_SHORT).show()
                false
            }
        } catch (e: Exception) {
            if (showToast) Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
            false
        }
    }

    /** Header refresh button — reloads balance and the active fragment. */
    private fun refreshAll() {
        lifecycleScope.launch {
            val balanceOk = refreshBalanceInternal(showToast = false)
            // Prefers the fragment that is actually in the container, falling back to
            // currentFragment, and keeps currentFragment in sync with what was found.
            val f = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                ?: currentFragment
            if (f != null) currentFragment = f
            when (f) {
                is HomeFragment -> f.reload(false)
                is WalletFragment -> f.reload(false)
                is BidsFragment -> f.reload(false)
                is ProfileFragment -> f.reload()
                is SupportFragment -> { }
            }
            // The message reflects only the balance fetch, not whether the fragment reload
            // succeeded.
            Toast.makeText(
                this@MainActivity,
                if (balanceOk) "Refreshed" else "Refresh failed — check network",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    /**
     * Any error from the server logout is swallowed, so the local session is still cleared
     * offline. The call runs before clearSession, while prefs still hold the session.
     */
    fun forceLogout(sessionExpired: Boolean = false) {
        lifecycleScope.launch {
            try {
                RetrofitClient.api(prefs).logout()
            } catch (_: Exception) {
            }
            prefs.clearSession()
            RetrofitClient.reset()
            startActivity(
                Intent(this@MainActivity, LoginActivity::class.java)
                    .putExtra("SESSION_EXPIRED", sessionExpired)
            )
            // Clears this task's stack so that back from login cannot return to the signed-in
            // screens.
            finishAffinity()
        }
    }

    private fun loadFragment(fragment: Fragment) {
        currentFragment = fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commitNow()
    }

    /**
     * One drawer row. key ties it to activeDrawerKey, and action runs after the drawer closes.
     */
    data class DrawerItem(
        val key: String,
        val label: String,
        val iconRes: Int,
        val action: () -> Unit
    )

    /**
     * Looks up the row's views once per holder, so binding only sets their values.
     */
    private class DrawerVH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.ivIcon)
        val label: TextView = v.findViewById(R.id.tvLabel)
        val chevron: ImageView = v.findViewById(R.id.ivChevron)
    }

    companion object {
        /**
         * Read in onCreate, which clamps it, and in onNewIntent, which ignores values outside
         * 0..4.
         */
        const val EXTRA_OPEN_TAB = "open_tab"
    }
}
