/*
 * Edits the user's name and email. onCreate fills the name and mobile from prefs at once, then
 * load replaces them and adds the email from the server profile. save requires a non-empty name
 * and sends name and email. On success it stores the returned name, or the sent one, in prefs and
 * closes. Otherwise it shows a toast with the server message or the HTTP code.
 */
package com.cysavik.app.ui.profile

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.api.serverMessage
import com.cysavik.app.databinding.ActivityEditProfileBinding
import kotlinx.coroutines.launch

class EditProfileActivity : AppCompatActivity() {

    private lateinit var b: ActivityEditProfileBinding
    private val prefs get() = Trust777App.instance.prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityEditProfileBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        b.etName.setText(prefs.userName)
        b.tvMobile.text = prefs.userMobile ?: ""
        b.btnSave.setOnClickListener { save() }
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                val res = RetrofitClient.api(prefs).profileMe()
                if (res.code() == 401) return@launch
                // A response without a user, including a failed one, leaves the prefs values in
                // place and shows no message.
                val u = res.body()?.data?.user ?: return@launch
                b.etName.setText(u.name ?: "")
                b.etEmail.setText(u.email ?: "")
                b.tvMobile.text = u.mobile ?: ""
            } catch (e: Exception) {
                toast(getString(R.string.network_error))
            }
        }
    }

    private fun save() {
        val name = b.etName.text.toString().trim()
        // Only the name is required. The email is sent trimmed and may be empty.
        if (name.isEmpty()) { b.etName.error = "Enter your name"; return }
        b.btnSave.isEnabled = false
        lifecycleScope.launch {
            try {
                val res = RetrofitClient.api(prefs).updateProfile(name, b.etEmail.text.toString().trim())
                if (res.code() == 401) return@launch
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    // Prefs take the server's version of the name when the response includes one.
                    prefs.userName = body.data?.name ?: name
                    toast("Profile updated")
                    finish()
                } else {
                    toast(res.serverMessage() ?: "Could not update profile (${res.code()})")
                }
            } catch (e: Exception) {
                toast(getString(R.string.network_error))
            } finally {
                // The button is re-enabled on every outcome, including 401 and network errors.
                b.btnSave.isEnabled = true
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
