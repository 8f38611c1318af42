/*
 * Lets the user pick one of four app languages from tappable rows, applies the choice only when
 * Continue is pressed, then opens the next screen based on login and biometric-lock settings. A
 * row tap stores its code in `selected` and redraws every row's check mark. Continue passes
 * `selected` to LocaleHelper.setLanguage and then calls goNext, which starts the next activity and
 * closes this one.
 */
package com.cysavik.app.ui.content

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.prefs.AppPrefs
import com.cysavik.app.databinding.ActivityLanguageSelectBinding
import com.cysavik.app.databinding.ItemLanguageRowBinding
import com.cysavik.app.ui.auth.LoginActivity
import com.cysavik.app.ui.lock.BiometricLockActivity
import com.cysavik.app.ui.main.MainActivity
import com.cysavik.app.util.AppLockGate
import com.cysavik.app.util.LocaleHelper

class LanguageSelectActivity : AppCompatActivity() {

  private lateinit var b: ActivityLanguageSelectBinding
  private val prefs: AppPrefs get() = Trust777App.instance.prefs
  /**
   * Holds the chosen language code; the "en" default is replaced in onCreate by the stored
   * preference.
   */
  private var selected = "en"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    b = ActivityLanguageSelectBinding.inflate(layoutInflater)
    setContentView(b.root)

    // Starts from the stored language as returned by LocaleHelper.normalize, so the check marks
    // reflect the current setting on first draw.
    selected = LocaleHelper.normalize(prefs.appLanguage)

    bind(b.rowEn, "en", getString(R.string.lang_english), getString(R.string.lang_english_native))
    bind(b.rowHi, "hi", getString(R.string.lang_hindi), getString(R.string.lang_hindi_native))
    bind(b.rowMr, "mr", getString(R.string.lang_marathi), getString(R.string.lang_marathi_native))
    bind(b.rowTe, "te", getString(R.string.lang_telugu), getString(R.string.lang_telugu_native))

    refreshChecks()

    b.btnContinue.setOnClickListener {
      LocaleHelper.setLanguage(this, selected)
      goNext()
    }
  }

  private fun bind(row: ItemLanguageRowBinding, code: String, title: String, native: String) {
    row.tvCode.text = code.uppercase()
    row.tvTitle.text = title
    row.tvNative.text = native
    row.tvTitle.setTextColor(Color.WHITE)
    row.tvNative.setTextColor(0xFFF5D0D6.toInt())
    // A tap only changes the in-memory selection; nothing is saved until Continue is pressed.
    row.root.setOnClickListener {
      selected = code
      refreshChecks()
    }
  }

  private fun refreshChecks() {
    // If `selected` matches none of the four codes, no row shows a check.
    setCheck(b.rowEn, selected == "en")
    setCheck(b.rowHi, selected == "hi")
    setCheck(b.rowMr, selected == "mr")
    setCheck(b.rowTe, selected == "te")
  }

  private fun setCheck(row: ItemLanguageRowBinding, on: Boolean) {
    // Unselected rows get an empty mark and are dimmed to 0.88 alpha.
    row.tvCheck.text = if (on) "✓" else ""
    row.root.alpha = if (on) 1f else 0.88f
  }

  /**
   * A logged-out user goes to login whatever the lock setting. Otherwise the lock gate is marked
   * locked before the biometric screen opens, or unlocked before the main screen opens. finish()
   * removes this screen so Back does not return to it.
   */
  private fun goNext() {
    val next: Intent = when {
      !prefs.isLoggedIn -> Intent(this, LoginActivity::class.java)
      prefs.biometricLockEnabled -> {
        AppLockGate.markLocked()
        Intent(this, BiometricLockActivity::class.java)
      }
      else -> {
        AppLockGate.markUnlocked()
        Intent(this, MainActivity::class.java)
      }
    }
    startActivity(next)
    finish()
  }
}
