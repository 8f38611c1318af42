package com.cysavik.app.util

import android.app.Activity
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Shows one "slow network" toast when a load started with [start] is not [stop]ped within 6 s. */
class SlowNetworkHint(private val activity: Activity, private val scope: CoroutineScope) {
    private var job: Job? = null

    fun start() {
        job?.cancel()
        job = scope.launch {
            delay(6_000L)
            if (!activity.isFinishing) {
                Toast.makeText(activity, "Slow network — still loading…", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
