package com.cysavik.app.util

import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.cysavik.app.Trust777App
import com.cysavik.app.data.prefs.AppPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The wallet balance shown across screens: kept clean ("1,250.00") in prefs, shown with "₹". */
object WalletBalance {
    // Bumped on every publish; observers then read the stored value, so a cleared session shows too.
    private val version = MutableStateFlow(0L)

    private fun clean(text: String?): String? =
        text?.replace("₹", "")?.filterNot { it.isWhitespace() }?.removePrefix("Rs")?.takeIf { it.isNotBlank() }

    fun publish(text: String?, prefs: AppPrefs = Trust777App.instance.prefs) {
        val value = clean(text) ?: return
        prefs.balanceText = value
        version.update { it + 1 }
    }

    fun current(prefs: AppPrefs): String = clean(prefs.balanceText) ?: "0.00"

    fun formatRupee(clean: String): String = "₹" + clean.removePrefix("₹")

    /** Calls [onChange] on the main thread with the current value, then with each change, while started. */
    fun observe(owner: LifecycleOwner, onChange: (String) -> Unit) {
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                version.collect { onChange(current(Trust777App.instance.prefs)) }
            }
        }
    }

    fun observe(owner: LifecycleOwner, textView: TextView) {
        observe(owner) { textView.text = formatRupee(it) }
    }
}
