/*
 * Process-wide signal hub: code that changes data calls a notify method, and screens collect the
 * read-only SharedFlows to reload. Each flow carries only Unit, so it says that something changed,
 * not what.
 */
package com.cysavik.app.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Broadcasts refresh events to screens (e.g. notice switch). */
object AppEvents {
    /**
     * There is no replay, so a collector that subscribes later misses earlier signals. The
     * one-slot buffer lets tryEmit return without suspending, and a signal that finds the slot
     * still full is dropped.
     */
    private val _marketsChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val marketsChanged: SharedFlow<Unit> = _marketsChanged.asSharedFlow()

    private val _noticeChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val noticeChanged: SharedFlow<Unit> = _noticeChanged.asSharedFlow()

    private val _walletChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val walletChanged: SharedFlow<Unit> = _walletChanged.asSharedFlow()

    /** Emitted after placing a bet. */
    private val _bidsChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val bidsChanged: SharedFlow<Unit> = _bidsChanged.asSharedFlow()

    fun notifyMarketsChanged() {
        _marketsChanged.tryEmit(Unit)
    }

    fun notifyWalletChanged() {
        _walletChanged.tryEmit(Unit)
    }

    fun notifyNoticeChanged() {
        _noticeChanged.tryEmit(Unit)
    }

    /**
     * A placed bet signals bids and then markets, so screens watching either flow reload.
     */
    fun afterBetPlaced() {
        _bidsChanged.tryEmit(Unit)
        _marketsChanged.tryEmit(Unit)
    }
}
