package com.cysavik.app.util

import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.prefs.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Polls the dashboard and raises [AppEvents.notifyMarketsChanged] when a result or status changes. */
object RealtimeResultsWatcher {
    var intervalMs = 15_000L
    private var job: Job? = null
    private var lastSignature: String? = null

    fun start(scope: CoroutineScope, prefs: AppPrefs) {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                try {
                    val res = RetrofitClient.api(prefs).dashboard()
                    val markets = res.body()?.data?.markets
                    if (res.isSuccessful && res.body()?.success == true && markets != null) {
                        val sig = markets.joinToString("\n") {
                            "${it.id}|${it.resultDisplay}|${it.isPlayable}|${it.statusText}"
                        }
                        val changed = lastSignature != null && lastSignature != sig
                        lastSignature = sig
                        if (changed) AppEvents.notifyMarketsChanged()
                    }
                } catch (_: Exception) {
                }
                delay(intervalMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
