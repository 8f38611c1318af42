/*
 * Explains a denied permission using text from the "body" extra and offers to open settings. On
 * Android 8 and later it opens this app's notification settings. Earlier versions lack that
 * screen, so it opens the app details page instead. Either button closes this screen.
 */
package com.cysavik.app.ui.system

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.cysavik.app.databinding.ActivityPermissionDeniedBinding

class PermissionDeniedActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityPermissionDeniedBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.tvBody.text = intent.getStringExtra("body") ?: ""
        b.btnOpenSettings.setOnClickListener {
            startActivity(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                } else {
                    // The "package:" URI names this app for the details screen.
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                }
            )
            finish()
        }
        b.btnNotNow.setOnClickListener { finish() }
    }
}
