/*
 * Changes the user's MPIN. submit validates all three fields with FormValidation.mpin, then checks
 * that the new value matches the confirmation and differs from the current one. Only then does it
 * send changeMpin. Success shows a toast and closes the screen, and any failure goes to fail,
 * which shows the text both in tvMsg and as a toast. The update button is disabled while the
 * request runs.
 */
package com.cysavik.app.ui.profile

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.api.serverMessage
import com.cysavik.app.databinding.ActivityChangeMpinBinding
import com.cysavik.app.util.FormValidation
import kotlinx.coroutines.launch

class ChangeMpinActivity : AppCompatActivity() {

    private lateinit var b: ActivityChangeMpinBinding
    private val prefs get() = Trust777App.instance.prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityChangeMpinBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        b.btnCancel.setOnClickListener { finish() }
        b.btnUpdate.setOnClickListener { submit() }
    }

    private fun submit() {
        // The old message is hidden first so it does not linger after a later check passes.
        b.tvMsg.visibility = View.GONE
        // The || chain stops at the first field that fails, so later fields are not checked on
        // that tap.
        if (!FormValidation.mpin(b.etCurrent, b.tvMsg) || !FormValidation.mpin(b.etNew, b.tvMsg) ||
            !FormValidation.mpin(b.etConfirm, b.tvMsg)) return
        val current = b.etCurrent.text.toString().trim()
        val newMpin = b.etNew.text.toString().trim()
        when {
            // Both comparisons use trimmed text, the same values that are sent.
            newMpin != b.etConfirm.text.toString().trim() -> return fail("New MPIN and confirm MPIN do not match")
            newMpin == current -> return fail("New MPIN must be different from the current MPIN")
        }
        b.btnUpdate.isEnabled = false
        lifecycleScope.launch {
            try {
                val res = RetrofitClient.api(prefs).changeMpin(current, newMpin)
                // On 401 nothing is shown, but the finally block still re-enables the button.
                if (res.code() == 401) return@launch
                if (res.isSuccessful && res.body()?.success == true) {
                    Toast.makeText(this@ChangeMpinActivity, "MPIN changed", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    // When the server gives no message, the HTTP code is added, for example "Could
                    // not change MPIN (500)".
                    fail(res.serverMessage() ?: "Could not change MPIN (${res.code()})")
                }
            } catch (e: Exception) {
                Toast.makeText(this@ChangeMpinActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
            } finally {
                b.btnUpdate.isEnabled = true
            }
        }
    }

    private fun fail(msg: String) {
        b.tvMsg.text = msg
        b.tvMsg.visibility = View.VISIBLE
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
