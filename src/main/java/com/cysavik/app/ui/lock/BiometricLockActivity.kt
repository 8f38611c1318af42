/*
 * Lock screen that opens the biometric prompt at once and again when Unlock is tapped. On success
 * it marks the app unlocked and finishes; only when this screen is the task's root does it start
 * MainActivity first. The other button ends the session: it clears prefs, drops the cached API
 * client and restarts the task at LoginActivity.
 */
package com.cysavik.app.ui.lock

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.databinding.ActivityBiometricLockBinding
import com.cysavik.app.ui.auth.LoginActivity
import com.cysavik.app.ui.main.MainActivity
import com.cysavik.app.util.AppLockGate
import com.cysavik.app.util.BiometricHelper

class BiometricLockActivity : AppCompatActivity() {

    private val prefs get() = Trust777App.instance.prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityBiometricLockBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnUnlock.setOnClickListener { prompt() }
        b.btnUseLogin.setOnClickListener {
            prefs.clearSession()
            // Drops the cached client, so the next login builds a new one instead of reusing this
            // session's.
            RetrofitClient.reset()
            startActivity(Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
        prompt()
    }

    private fun prompt() {
        BiometricHelper.show(this, "Unlock TRUST 777", "Confirm fingerprint / face to continue",
            onSuccess = {
                AppLockGate.markUnlocked()
                // Over a screen (return from background) just uncover it; as the start, open main.
                if (isTaskRoot) startActivity(Intent(this, MainActivity::class.java))
                finish()
            },
            onError = { msg -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() })
    }

    // Back must not skip the lock, so it only sends the app to the background.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
}
