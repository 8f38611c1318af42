/*
 * Shows a session-expired screen whose button and back key both lead to login, passing a flag that
 * marks the expiry.
 */
package com.cysavik.app.ui.auth

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cysavik.app.databinding.ActivitySessionExpiredBinding

class SessionExpiredActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivitySessionExpiredBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnLoginAgain.setOnClickListener { goLogin() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { goLogin() }

    private fun goLogin() {
        startActivity(Intent(this, LoginActivity::class.java).apply {
            // Clearing the task drops every activity behind this one, so back from login cannot
            // return to the ended session.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("SESSION_EXPIRED", true)
        })
        finish()
    }
}
