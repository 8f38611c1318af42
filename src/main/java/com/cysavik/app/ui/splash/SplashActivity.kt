/*
 * Decides the first screen. onCreate waits for AppUpdateChecker.check, which may open
 * MaintenanceActivity, and the startActivity override notices that, so route runs only when
 * maintenance was not opened. route picks language selection, login, the biometric lock or the
 * main screen from prefs, setting AppLockGate to match. The splash finishes in every case.
 */
package com.cysavik.app.ui.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cysavik.app.Trust777App
import com.cysavik.app.databinding.ActivitySplashBinding
import com.cysavik.app.ui.auth.LoginActivity
import com.cysavik.app.ui.content.LanguageSelectActivity
import com.cysavik.app.ui.lock.BiometricLockActivity
import com.cysavik.app.ui.main.MainActivity
import com.cysavik.app.ui.maintenance.MaintenanceActivity
import com.cysavik.app.util.AppLockGate
import com.cysavik.app.util.AppUpdateChecker
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    private val prefs get() = Trust777App.instance.prefs
    /**
     * Set only by the startActivity override and read once after the check.
     */
    private var maintenanceOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySplashBinding.inflate(layoutInflater).root)
        lifecycleScope.launch {
            // No timer: coroutineScope returns only once the check launched in it has finished, so
            // routing always follows the maintenance answer (or its failure), on every device.
            coroutineScope { AppUpdateChecker.check(this@SplashActivity, this, showUpdateDialog = false) }
            // The checker opens MaintenanceActivity through startActivity below without finishing
            // this screen; then that screen is the destination and the splash just leaves.
            if (!maintenanceOpened) route()
            finish()
        }
    }

    override fun startActivity(intent: Intent?) {
        // Only explicit intents naming MaintenanceActivity set the flag, and every intent is still
        // passed on unchanged.
        if (intent?.component?.className == MaintenanceActivity::class.java.name) maintenanceOpened = true
        super.startActivity(intent)
    }

    /** First run picks a language; otherwise the same routing as LanguageSelectActivity.goNext. */
    private fun route() {
        // The order matters: language first, then login, then lock. For example, a logged-in user
        // with the lock on but no language chosen still goes to language selection.
        val next = when {
            !prefs.languageSelected -> LanguageSelectActivity::class.java
            !prefs.isLoggedIn -> LoginActivity::class.java
            prefs.biometricLockEnabled -> {
                // Each lock branch leaves AppLockGate in the state matching the screen it opens:
                // locked here, unlocked for the main screen.
                AppLockGate.markLocked()
                BiometricLockActivity::class.java
            }
            else -> {
                AppLockGate.markUnlocked()
                MainActivity::class.java
            }
        }
        startActivity(Intent(this, next))
    }
}
