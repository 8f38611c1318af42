/*
 * Asks the backend whether a newer build exists and, if the stored preferences allow it, shows a
 * dialog that offers to download it. checkAppUpdate runs the request on an IO coroutine. It then
 * switches to the main thread to clear the in-progress flag, make the decision and tell onComplete
 * whether a dialog was shown. showUpdateDialog fills the layout from the payload, using fallback
 * texts where fields are missing. A forced update hides the later button and cannot be cancelled.
 * Downloading is handed to ApkInstaller.
 */
package com.cysavik.app.util

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.cysavik.app.BuildConfig
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.model.AppUpdatePayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppUpdateManager {

    /**
     * Shared by all calls and cleared only on the main thread, so a second call made while a
     * request is pending returns at once.
     */
    private var isCheckInProgress = false

    fun checkAppUpdate(activity: Activity, onComplete: ((Boolean) -> Unit)? = null) {
        // Every early return here skips onComplete entirely.
        if (isCheckInProgress || activity.isFinishing || activity.isDestroyed) {
            return
        }
        isCheckInProgress = true
        val prefs = Trust777App.getInstance().prefs
        val currentVersionCode = BuildConfig.VERSION_CODE
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.api(prefs).checkAppUpdate(currentVersionCode)
                val data = response.body()?.data
                withContext(Dispatchers.Main) {
                    isCheckInProgress = false
                    // Reports false when there is no parsed data, when the server says no update
                    // exists, or when the version is not newer. For example, latest 41 with
                    // installed 41 gives false.
                    if (data == null || !data.updateAvailable || data.latestVersionCode <= currentVersionCode) {
                        onComplete?.invoke(false)
                        return@withContext
                    }
                    val forceUpdate = data.forceUpdate
                    // The decision goes to prefs with the version code and force flag. A false
                    // result reports false and shows no dialog.
                    if (!prefs.shouldPromptOptionalUpdate(data.latestVersionCode, forceUpdate)) {
                        onComplete?.invoke(false)
                        return@withContext
                    }
                    showUpdateDialog(activity, data)
                    onComplete?.invoke(true)
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    isCheckInProgress = false
                    onComplete?.invoke(false)
                }
            }
        }
    }

    private fun showUpdateDialog(activity: Activity, update: AppUpdatePayload) {
        // The activity may have finished while the request was running, so this is checked again.
        if (activity.isFinishing || activity.isDestroyed) return

        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_app_update, null, false)

        val tvTitle = view.findViewById<TextView>(R.id.tvUpdateTitle)
        val tvVersion = view.findViewById<TextView>(R.id.tvUpdateVersion)
        val tvNotes = view.findViewById<TextView>(R.id.tvUpdateNotes)
        val btnUpdate = view.findViewById<MaterialButton>(R.id.btnUpdateNow)
        val btnLater = view.findViewById<MaterialButton>(R.id.btnUpdateLater)

        val latestName = update.latestVersionName?.takeIf { it.isNotBlank() } ?: "Latest"
        // A code of zero or below drops the build suffix. For example, 0 gives "Latest: v…" with
        // no "(build …)".
        val latestCode = if (update.latestVersionCode > 0) update.latestVersionCode else null

        tvTitle.text = update.title?.takeIf { it.isNotBlank() }
            ?: "🚀 New Update Available! — v$latestName"

        tvVersion.text = buildString {
            append("Latest: v")
            append(latestName)
            if (latestCode != null) {
                append(" (build $latestCode)")
            }
            append("\nInstalled: v${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})")
        }

        tvNotes.text = update.notes?.takeIf { it.isNotBlank() }
            ?: "TRUST 777 v$latestName is ready. Please update for the latest features and fixes."

        val dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(!update.forceUpdate)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        if (update.forceUpdate) {
            btnLater.visibility = View.GONE
        }

        btnLater.setOnClickListener {
            Trust777App.getInstance().prefs.snoozeOptionalUpdate(update.latestVersionCode)
            dialog.dismiss()
        }

        btnUpdate.setOnClickListener {
            val apkUrl = update.apkUrl
            if (apkUrl.isNullOrBlank()) {
                Toast.makeText(activity, "Invalid update URL", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A forced update keeps the dialog up while the download runs.
            if (!update.forceUpdate) {
                dialog.dismiss()
            }
            // Only null falls back to "update" here. latestName also replaces blank names.
            ApkInstaller.downloadAndInstall(activity, apkUrl, update.latestVersionName ?: "update")
        }

        dialog.show()
    }
}
