/*
 * Manages the device's push token. initAndRegister turns on auto-init, subscribes to the "all"
 * topic and fetches the token in the background, then hands it to saveAndUpload. saveAndUpload
 * caches the token in private SharedPreferences and sends it to the server on an IO coroutine.
 * reuploadIfLoggedIn either runs the full registration or only re-uploads, using the cached token
 * when fetching fails. Every failure is logged and swallowed, so callers never get an exception or
 * a result.
 */
package com.cysavik.app.push

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * FCM token lifecycle: init Firebase, subscribe topic, upload token to server.
 */
object FcmRegistrar {
    private const val TAG = "FcmRegistrar"
    private const val PREF = "trust777_fcm"
    private const val PREF_TOKEN = "fcm_token_cached"

    /**
     * The token arrives later through the listeners, not as a return value; a null or blank token
     * is ignored, so nothing is cached or uploaded in that case.
     */
    fun initAndRegister(context: Context) {
        try {
            FirebaseMessaging.getInstance().isAutoInitEnabled = true
            FirebaseMessaging.getInstance().subscribeToTopic("all")
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    if (!token.isNullOrBlank()) {
                        // Only the first 12 characters are logged, keeping the full token out of
                        // the log.
                        Log.i(TAG, "FCM token ready (${token.take(12)}…)")
                        saveAndUpload(context, token)
                    }
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "FCM token failed: ${e.message}")
                }
        } catch (e: Exception) {
            Log.w(TAG, "FCM init skipped: ${e.message}")
        }
    }

    /**
     * The cache write comes before the upload, so a failed upload still leaves a token for
     * reuploadIfLoggedIn's fallback.
     */
    fun saveAndUpload(context: Context, token: String) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(PREF_TOKEN, token).apply()

        // This runs fire-and-forget: the caller returns at once and never learns whether the
        // upload worked.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = RetrofitClient.api(Trust777App.getInstance().prefs)
                val res = api.registerFcmToken(token = token, platform = "android")
                // Success needs both an HTTP 2xx status and a body whose success flag is true;
                // otherwise the body's message, or the status code when there is none, is logged.
                if (res.isSuccessful && res.body()?.success == true) {
                    Log.i(TAG, "FCM token uploaded successfully")
                } else {
                    Log.w(TAG, "FCM upload failed: ${res.body()?.message ?: res.code()}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Token upload failed: ${e.message}")
            }
        }
    }

    /** Re-uploads the token if logged in (falling back to the cached one); otherwise runs initAndRegister. */
    fun reuploadIfLoggedIn(context: Context) {
        if (!Trust777App.getInstance().prefs.isLoggedIn) {
            initAndRegister(context)
            return
        }
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (!token.isNullOrBlank()) saveAndUpload(context, token)
            }.addOnFailureListener {
                val cached = context.applicationContext
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getString(PREF_TOKEN, null)
                if (!cached.isNullOrBlank()) saveAndUpload(context, cached)
            }
        } catch (e: Exception) {
            Log.w(TAG, "reupload failed: ${e.message}")
        }
    }
}
