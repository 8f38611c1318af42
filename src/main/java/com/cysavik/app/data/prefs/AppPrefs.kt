/*
 * Keeps session, settings and update-snooze state in one private SharedPreferences file, with each
 * property reading and writing its own key. Every write uses apply(), so later reads in the same
 * process see it at once while the disk write happens in the background. saveSession and
 * clearSession change all the session keys in a single edit. baseUrl and ensureLiveBaseUrl both
 * steer the API base toward LIVE_API_BASE. shouldPromptOptionalUpdate reads the two values that
 * snoozeOptionalUpdate writes.
 */
package com.cysavik.app.data.prefs

import android.content.Context
import android.content.SharedPreferences

import com.cysavik.app.BuildConfig

class AppPrefs(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) { prefs.edit().putString(KEY_TOKEN, value).apply() }

    var userName: String?
        get() = prefs.getString(KEY_NAME, null)
        set(value) { prefs.edit().putString(KEY_NAME, value).apply() }

    var userMobile: String?
        get() = prefs.getString(KEY_MOBILE, null)
        set(value) { prefs.edit().putString(KEY_MOBILE, value).apply() }

    /**
     * Returns "0.00" when no balance is stored, and clearSession removes the key, so after logout
     * it reads "0.00" again.
     */
    var balanceText: String?
        get() = prefs.getString(KEY_BALANCE, "0.00")
        set(value) { prefs.edit().putString(KEY_BALANCE, value).apply() }

    /**
     * clearSession leaves this key untouched, so it survives logout.
     */
    var rememberMobile: String?
        get() = prefs.getString(KEY_REMEMBER, null)
        set(value) { prefs.edit().putString(KEY_REMEMBER, value).apply() }

    /**
     * Release builds ignore the stored value. Debug builds use it unless it is blank or points at
     * a private or loopback address.
     */
    var baseUrl: String
        get() {
            // Release: always production.
            if (!BuildConfig.DEBUG) {
                return ensureSlash(LIVE_API_BASE)
            }
            // Null and whitespace-only values both end up empty here.
            val stored = prefs.getString(KEY_BASE, null)?.trim().orEmpty()
            if (stored.isEmpty()) {
                return ensureSlash(LIVE_API_BASE)
            }
            // If a dev build left a device LAN URL in prefs, prefer production.
            val live = ensureSlash(LIVE_API_BASE)
            if (live.startsWith("https://") &&
                (stored.contains("192.168.") ||
                    stored.contains("10.0.") ||
                    stored.contains("127.0.0.1"))
            ) {
                return live
            }
            // The stored value is already saved with a trailing slash, but this also covers values
            // written directly to the key.
            return ensureSlash(stored)
        }
        set(value) {
            // Stored trimmed with one trailing slash, e.g. "abc " becomes "abc/"; blank stays blank.
            prefs.edit().putString(KEY_BASE, value.trim().let { if (it.isEmpty()) it else ensureSlash(it) }).apply()
        }

    /** App lock flag; reset when the session is cleared. */
    var biometricLockEnabled: Boolean
        get() = prefs.getBoolean(KEY_BIOMETRIC, false)
        set(value) { prefs.edit().putBoolean(KEY_BIOMETRIC, value).apply() }

    /** Feedback on bet actions; on by default. */
    var betFeedbackEnabled: Boolean
        get() = prefs.getBoolean(KEY_BET_FEEDBACK, true)
        set(value) { prefs.edit().putBoolean(KEY_BET_FEEDBACK, value).apply() }

    /** Language code, "en" by default. */
    var appLanguage: String
        get() = prefs.getString(KEY_LANG, "en") ?: "en"
        set(value) { prefs.edit().putString(KEY_LANG, value).apply() }

    /**
     * appLanguage returns "en" whether or not a language was chosen, so this flag is what records
     * that a choice was made.
     */
    var languageSelected: Boolean
        get() = prefs.getBoolean(KEY_LANG_PICKED, false)
        set(value) { prefs.edit().putBoolean(KEY_LANG_PICKED, value).apply() }

    /** True after we have shown the system notification permission prompt once. */
    var notifPermissionAsked: Boolean
        get() = prefs.getBoolean(KEY_NOTIF_ASKED, false)
        set(value) { prefs.edit().putBoolean(KEY_NOTIF_ASKED, value).apply() }

    /**
     * Optional update prompts: skip showing until this epoch time (ms), for the version in [updateSnoozedForCode].
     */
    var updateSnoozeUntil: Long
        get() = prefs.getLong(KEY_UPD_SNOOZE, 0L)
        set(value) { prefs.edit().putLong(KEY_UPD_SNOOZE, value).apply() }

    /**
     * Stays 0 until snoozeOptionalUpdate first runs, so any positive latest code counts as newer.
     */
    var updateSnoozedForCode: Int
        get() = prefs.getInt(KEY_UPD_SNOOZE_CODE, 0)
        set(value) { prefs.edit().putInt(KEY_UPD_SNOOZE_CODE, value).apply() }

    /**
     * Points the stored API base at [LIVE_API_BASE] when it is missing, local,
     * a legacy host or not the live host.
     */
    fun ensureLiveBaseUrl() {
        val target = ensureSlash(LIVE_API_BASE)
        val current = prefs.getString(KEY_BASE, null)?.trim().orEmpty()
        val needsUpdate = current.isEmpty() ||
            current.contains("192.168.") ||
            current.contains("10.0.") ||
            current.contains("127.0.0.1") ||
            current.contains("localhost") ||
            current.contains("app.legacy-host.example") ||
            current.contains("legacy-host.example") ||
            !current.contains("live-host.example")
        if (needsUpdate) {
            // Unlike the baseUrl getter, this rewrites the stored key itself, so later debug reads
            // also return the live base.
            prefs.edit().putString(KEY_BASE, target).apply()
        }
    }

    /**
     * A blank token counts as logged out, just like a cleared one.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    /**
     * Whether to show the in-app update dialog for optional updates.
     * Forced updates always return true.
     */
    fun shouldPromptOptionalUpdate(latestCode: Int, force: Boolean): Boolean {
        // The checks run in order: a forced update first, then invalid codes, then a newer version
        // that skips any snooze set for an older one. Example: snoozed for 40 until time T, a
        // latest code of 41 prompts at once, while 40 prompts only from T on.
        if (force) return true
        if (latestCode <= 0) return false
        if (latestCode > updateSnoozedForCode) return true
        return System.currentTimeMillis() >= updateSnoozeUntil
    }

    fun snoozeOptionalUpdate(latestCode: Int) {
        updateSnoozedForCode = latestCode
        // 86,400,000 ms, so the snooze lasts one day from now.
        val dayMs = 24L * 60L * 60L * 1000L
        updateSnoozeUntil = System.currentTimeMillis() + dayMs
    }

    /**
     * A null balance is stored as "0.00". In SharedPreferences, putString with null removes the
     * key, so a null name or mobile is cleared.
     */
    fun saveSession(token: String, name: String?, mobile: String?, balance: String?) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_NAME, name)
            .putString(KEY_MOBILE, mobile)
            .putString(KEY_BALANCE, balance ?: "0.00")
            .apply()
    }

    fun clearSession() {
        // Language, feedback, notification and update-snooze settings are not touched, so they
        // survive logout.
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_NAME)
            .remove(KEY_MOBILE)
            .remove(KEY_BALANCE)
            .putBoolean(KEY_BIOMETRIC, false)
            // Keep remember_mobile for login screen
            .apply()
    }

    private fun ensureSlash(url: String): String =
        if (url.endsWith("/")) url else "$url/"

    companion object {
        private const val PREFS = "trust777_prefs"
        /** Production API base. */
        const val LIVE_API_BASE = "https://live-host.example/"
        private const val KEY_TOKEN = "token"
        private const val KEY_NAME = "name"
        private const val KEY_MOBILE = "mobile"
        private const val KEY_BALANCE = "balance"
        private const val KEY_REMEMBER = "remember_mobile"
        private const val KEY_BASE = "api_base_url"
        private const val KEY_BIOMETRIC = "biometric_lock"
        private const val KEY_BET_FEEDBACK = "bet_feedback"
        private const val KEY_LANG = "app_language"
        private const val KEY_LANG_PICKED = "language_selected"
        private const val KEY_NOTIF_ASKED = "notif_permission_asked"
        private const val KEY_UPD_SNOOZE = "update_snooze_until"
        private const val KEY_UPD_SNOOZE_CODE = "update_snooze_code"
    }
}
