/*
 * Checks the server for a newer build. check sends the running VERSION_CODE and shows either the
 * up-to-date card or the update card. It fills the update card from the response and wires the
 * download button to ApkInstaller. The check-again button is disabled while a request runs and
 * re-enabled in every case.
 */
package com.cysavik.app.ui.system

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cysavik.app.BuildConfig
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.databinding.ActivityAppUpdateBinding
import com.cysavik.app.util.ApkInstaller
import kotlinx.coroutines.launch

class AppUpdateActivity : AppCompatActivity() {

    private lateinit var b: ActivityAppUpdateBinding
    private val prefs get() = Trust777App.instance.prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAppUpdateBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.tvCurrentVersion.text = "v${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})"
        b.btnBack.setOnClickListener { finish() }
        b.btnCheckAgain.setOnClickListener { check() }
        check()
    }

    private fun check() {
        b.btnCheckAgain.isEnabled = false
        lifecycleScope.launch {
            try {
                val res = RetrofitClient.api(prefs).checkAppUpdate(BuildConfig.VERSION_CODE)
                if (res.code() == 401) return@launch
                val u = res.body()?.data
                // An update counts only if the server flags it and its code is higher than this
                // build's. For example, with this build at 12, latest 13 with the flag shows the
                // update card, while latest 12 shows up to date even with the flag. A missing body
                // also shows up to date.
                val available = u != null && u.updateAvailable && u.latestVersionCode > BuildConfig.VERSION_CODE
                b.cardUpToDate.visibility = if (available) View.GONE else View.VISIBLE
                b.cardUpdateAvailable.visibility = if (available) View.VISIBLE else View.GONE
                if (u == null || !available) return@launch
                // The name falls back to the code: a blank name with code 13 gives "v13 (build
                // 13)".
                val name = u.latestVersionName?.takeIf { it.isNotBlank() } ?: "${u.latestVersionCode}"
                b.tvNewVersionTitle.text = u.title?.takeIf { it.isNotBlank() } ?: "New update available"
                b.tvNewVersionTag.text = "v$name (build ${u.latestVersionCode})"
                b.tvReleaseNotes.text = u.notes ?: ""
                // The listener captures this response, so a later check replaces it with newer
                // data.
                b.btnDownloadUpdateNow.setOnClickListener {
                    val url = u.apkUrl
                    // A null or blank URL shows a toast instead of starting a download.
                    if (url.isNullOrBlank()) {
                        Toast.makeText(this@AppUpdateActivity, "Invalid update URL", Toast.LENGTH_SHORT).show()
                    } else {
                        ApkInstaller.downloadAndInstall(this@AppUpdateActivity, url, name)
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(this@AppUpdateActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
            } finally {
                b.btnCheckAgain.isEnabled = true
            }
        }
    }
}
