/*
 * Fetches the server's app configuration and acts on it. A maintenance flag sends the user to
 * MaintenanceActivity. Otherwise the reported update info is compared with the installed build
 * code to decide whether to offer an update dialog. The network call runs on IO inside the
 * caller's scope and UI work runs on Main, each step checking that the activity is not finishing.
 * A forced update offers only updating or exiting, while an optional one can be snoozed through
 * prefs.
 */
package com.cysavik.app.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.cysavik.app.BuildConfig
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.ui.maintenance.MaintenanceActivity
import com.cysavik.app.ui.splash.SplashActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppUpdateChecker {
    fun check(activity: Activity, scope: CoroutineScope, showUpdateDialog: Boolean = true) {
        // Skipped on the maintenance screen so it never relaunches itself.
        if (activity is MaintenanceActivity) return
        scope.launch {
            try {
                val app = Trust777App.instance
                val res = withContext(Dispatchers.IO) {
                    RetrofitClient.api(app.prefs).appConfig()
                }
                // A failed response or a missing body gives null data, which passes both the
                // maintenance and update checks with no action.
                val data = res.body()?.data

                if (data?.maintenance == true) {
                    withContext(Dispatchers.Main) {
                        if (activity.isFinishing) return@withContext
                        activity.startActivity(
                            Intent(activity, MaintenanceActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra(
                                    "message",
                                    "System Maintenance in Progress.\nPlease check back shortly."
                                )
                        )
                        // Every screen except splash is finished once maintenance opens.
                        if (activity !is SplashActivity) {
                            activity.finish()
                        }
                    }
                    return@launch
                }

                // With showUpdateDialog false, only the maintenance check runs.
                if (!showUpdateDialog) return@launch

                val upd = data?.update ?: return@launch
                val current = BuildConfig.VERSION_CODE
                val latest = upd.latestVersionCode
                // A minimum of 0 or below counts as 1, so any installed build meets it.
                val min = upd.minVersionCode.coerceAtLeast(1)
                // Example: current 12, latest 12, min 10 returns here, while current 8, latest 12,
                // min 10 continues as a forced update.
                if (latest <= current && current >= min) return@launch
                // Even below the minimum, nothing is shown unless the server reports a newer
                // build. A latest of 0 or less is treated as unset; for example, current 8, latest
                // 7 returns here.
                if (latest <= 0 || latest <= current) return@launch

                // Forced either by the server flag or because the installed build is below the
                // minimum, e.g. current 8 with min 10 forces even when forceUpdate is false.
                val force = upd.forceUpdate || current < min
                // The prefs check gets the latest build and the force flag and can suppress the
                // dialog; Later passes the same latest code to snoozeOptionalUpdate.
                if (!app.prefs.shouldPromptOptionalUpdate(latest, force)) return@launch

                val name = upd.latestVersionName.takeIf { it.isNotBlank() } ?: "new"
                val body = buildString {
                    append("Installed: v${BuildConfig.VERSION_NAME} (build $current)\n")
                    append("Latest: v$name (build $latest)\n\n")
                    append(upd.message.takeIf { it.isNotBlank() } ?: "A newer version is available. Please update.")
                }
                // Without a server link, the APK path is built from the base URL and version name,
                // with the build code as a query; e.g. name 2.1 and latest 21 give
                // .../Trust777-v2.1.apk?v=21.
                val url = upd.downloadUrl.takeIf { it.isNotBlank() }
                    ?: "${app.prefs.baseUrl.trimEnd('/')}/Trust777-v$name.apk?v=$latest"

                withContext(Dispatchers.Main) {
                    if (activity.isFinishing) return@withContext
                    ThemedDialogs.confirm(
                        activity,
                        "Update available — v$name",
                        body,
                        "Update now",
                        if (force) "Exit" else "Later",
                        !force,
                        iconRes = R.drawable.ic_lucide_refresh,
                        onPositive = {
                            if (url.contains(".apk", ignoreCase = true)) {
                                // Links containing .apk are downloaded and installed in the app.
                                // Any other link goes to an app that can view it, with a toast if
                                // none can.
                                ApkInstaller.downloadAndInstall(activity, url, name)
                            } else {
                                try {
                                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                } catch (_: Exception) {
                                    Toast.makeText(activity, "Cannot open download link", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    ) {
                        // The trailing lambda handles the second button: Exit closes the whole
                        // task for a forced update, while Later snoozes this latest build.
                        if (force) activity.finishAffinity()
                        else app.prefs.snoozeOptionalUpdate(latest)
                    }
                }
            } catch (_: Exception) {
                // Update check failures are ignored.
            }
        }
    }
}
