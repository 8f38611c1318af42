package com.cysavik.app.util

import android.content.Context
import com.cysavik.app.Trust777App
import java.util.Locale

object LocaleHelper {
    private val known = setOf("en", "hi", "mr", "te")

    /** "hi-IN", "HI_in" and "hi" all give "hi"; an unknown or missing code gives "en". */
    fun normalize(code: String?): String {
        val c = code?.trim()?.lowercase()?.take(2).orEmpty()
        return if (c in known) c else "en"
    }

    fun setLanguage(context: Context, code: String) {
        val prefs = Trust777App.instance.prefs
        prefs.appLanguage = normalize(code)
        prefs.languageSelected = true
        apply(context)
    }

    /** Applies the stored language to the default locale and to the app's and [context]'s resources. */
    @Suppress("DEPRECATION")
    fun apply(context: Context) {
        val locale = Locale(normalize(Trust777App.instance.prefs.appLanguage))
        Locale.setDefault(locale)
        for (res in setOf(context.resources, context.applicationContext.resources)) {
            val config = res.configuration
            config.setLocale(locale)
            res.updateConfiguration(config, res.displayMetrics)
        }
    }
}
