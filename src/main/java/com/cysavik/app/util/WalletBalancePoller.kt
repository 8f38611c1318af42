package com.cysavik.app.util

import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.prefs.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Re-reads the wallet balance every [intervalMs] while the main screen lives. */
object WalletBalancePoller {
    var intervalMs = 30_000L
    private var job: Job? = null

    fun start(scope: CoroutineScope, prefs: AppPrefs) {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                delay(intervalMs)
                if (!prefs.isLoggedIn) continue
                try {
                    val res = RetrofitClient.api(prefs).walletBalance()
                    if (res.isSuccessful && res.body()?.success == true) {
                        WalletBalance.publish(res.body()?.data?.formattedBalance, prefs)
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
