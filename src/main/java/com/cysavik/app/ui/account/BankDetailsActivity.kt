/*
 * Shows the saved bank details in six editable fields and sends them back to the server. load runs
 * once from onCreate and fills the fields. save posts the trimmed text of all six fields, disables
 * the button while the request runs and shows a Saved label on success. On a 401 both return
 * quietly, because RetrofitClient's interceptor has then already cleared a live session and opened
 * the session-expired screen.
 */
package com.cysavik.app.ui.account

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.api.serverMessage
import com.cysavik.app.databinding.ActivityBankBinding
import kotlinx.coroutines.launch

class BankDetailsActivity : AppCompatActivity() {

    private lateinit var b: ActivityBankBinding
    private val prefs get() = Trust777App.instance.prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityBankBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Stays hidden until a save succeeds; save hides it again at the start of each attempt.
        b.tvSaved.visibility = View.GONE
        b.btnBack.setOnClickListener { finish() }
        b.btnSave.setOnClickListener { save() }
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                val res = RetrofitClient.api(prefs).bankDetails()
                if (res.code() == 401) return@launch
                // "No bank details saved" comes without data, which leaves the fields empty.
                val d = res.body()?.data ?: return@launch
                b.etHolder.setText(d.holderName ?: "")
                b.etAccount.setText(d.accountNumber ?: "")
                b.etIfsc.setText(d.ifsc ?: "")
                b.etBank.setText(d.bankName ?: "")
                b.etBranch.setText(d.branch ?: "")
                b.etUpi.setText(d.upi ?: "")
            } catch (e: Exception) {
                toast(getString(R.string.network_error))
            }
        }
    }

    private fun save() {
        // Local helper, so all six fields are trimmed the same way; "  SBIN0001  " goes as
        // "SBIN0001".
        fun EditText.value() = text.toString().trim()
        b.tvSaved.visibility = View.GONE
        b.btnSave.isEnabled = false
        lifecycleScope.launch {
            try {
                val res = RetrofitClient.api(prefs).saveBankDetails(
                    b.etHolder.value(), b.etAccount.value(), b.etIfsc.value(),
                    b.etBank.value(), b.etBranch.value(), b.etUpi.value()
                )
                if (res.code() == 401) return@launch
                if (res.isSuccessful && res.body()?.success == true) {
                    b.tvSaved.text = "Saved"
                    b.tvSaved.visibility = View.VISIBLE
                    toast(res.body()?.message ?: "Bank details saved")
                } else {
                    // serverMessage reads the message from the body or from the error body; with
                    // neither, a 500 shows "Could not save bank details (500)".
                    toast(res.serverMessage() ?: "Could not save bank details (${res.code()})")
                }
            } catch (e: Exception) {
                toast(getString(R.string.network_error))
            } finally {
                // finally also runs after the 401 return and after an exception, so the button
                // never stays disabled.
                b.btnSave.isEnabled = true
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
