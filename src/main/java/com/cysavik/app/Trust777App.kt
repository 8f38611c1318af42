/*
 * Application subclass that keeps a static reference to itself, creates the shared AppPrefs on
 * first use and, at start, applies the saved locale and installs the app-lock gate.
 */
package com.cysavik.app

import android.app.Application
import com.cysavik.app.data.prefs.AppPrefs
import com.cysavik.app.util.AppLockGate
import com.cysavik.app.util.LocaleHelper

class Trust777App : Application() {

    val prefs: AppPrefs by lazy { AppPrefs(this) }

    override fun onCreate() {
        super.onCreate()
        // Reading instance or getInstance() before this assignment throws, because app is
        // lateinit.
        app = this
        LocaleHelper.apply(this)
        AppLockGate.install(this)
    }

    companion object {
        private lateinit var app: Trust777App

        // Callers use both `instance` and `getInstance()`; the getter is renamed on the JVM so
        // the two do not clash.
        val instance: Trust777App
            @JvmName("instanceProperty") get() = app

        @JvmStatic
        fun getInstance(): Trust777App = app
    }
}
