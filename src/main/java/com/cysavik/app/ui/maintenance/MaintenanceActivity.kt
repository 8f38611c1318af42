/*
 * Shows a maintenance notice and lets the user retry startup. The text comes from the "message"
 * extra or a built-in fallback, and the retry button starts the app flow again from SplashActivity
 * and closes this screen.
 */
package com.cysavik.app.ui.maintenance

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cysavik.app.databinding.ActivityMaintenanceBinding
import com.cysavik.app.ui.splash.SplashActivity

class MaintenanceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityMaintenanceBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.tvMessage.text = intent.getStringExtra("message")
            ?: "We are doing some maintenance.\nPlease check back shortly."
        // NEW_TASK with CLEAR_TASK removes this screen and the rest of the task before the splash
        // starts, so Back cannot return here.
        b.btnCheckAgain.setOnClickListener {
            // The start runs again from the splash, which re-checks maintenance before routing.
            startActivity(Intent(this, SplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
    }
}
