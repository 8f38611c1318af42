/*
 * Login screen. It checks the mobile and MPIN locally, posts them through login, and only a
 * success flag together with a non-blank token counts as a login. It then saves the session,
 * remembers the mobile, publishes the balance, re-uploads the push token and marks the app lock
 * unlocked, all before MainActivity starts in a fresh task. The remembered mobile fills the field
 * on open, and a SESSION_EXPIRED extra shows a notice above the form.
 */
package com.cysavik.app.ui.auth

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.api.serverMessage
import com.cysavik.app.databinding.ActivityLoginBinding
import com.cysavik.app.push.FcmRegistrar
import com.cysavik.app.ui.account.RegisterActivity
import com.cysavik.app.ui.main.MainActivity
import com.cysavik.app.util.AppLockGate
import com.cysavik.app.util.AppUpdateChecker
import com.cysavik.app.util.FormValidation
import com.cysavik.app.util.WalletBalance
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var b: ActivityLoginBinding
    private val prefs get() = Trust777App.instance.prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        prefs.rememberMobile?.let { b.etMobile.setText(it) }
        if (intent.getBooleanExtra("SESSION_EXPIRED", false)) {
            b.tvSessionExpired.text = "Your session expired. Please log in again."
            b.tvSessionExpired.visibility = View.VISIBLE
        }
        b.btnToggleMpin.setOnClickListener {
            // The MPIN counts as hidden only when the input type is exactly number plus password
            // variation; each tap switches between that and plain number and swaps the eye icon.
            val hidden = b.etMpin.inputType == (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            b.etMpin.inputType = if (hidden) InputType.TYPE_CLASS_NUMBER
            else InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            b.btnToggleMpin.setImageResource(if (hidden) R.drawable.ic_lucide_eye_off else R.drawable.ic_lucide_eye)
            // Puts the cursor back at the end of the text after the input type change.
            b.etMpin.setSelection(b.etMpin.text?.length ?: 0)
        }
        b.btnLogin.setOnClickListener { doLogin() }
        b.tvRegister.setOnClickListener { startActivity(Intent(this, RegisterActivity::class.java)) }
        // The splash checks maintenance only; the update prompt comes here (Later snoozes, Exit closes a forced one).
        AppUpdateChecker.check(this, lifecycleScope)
    }

    private fun doLogin() {
        b.tvError.visibility = View.GONE
        // Short-circuits, so the MPIN is checked only when the mobile passes, and tvError shows
        // the first failure.
        if (!FormValidation.mobile(b.etMobile, b.tvError) || !FormValidation.mpin(b.etMpin, b.tvError)) return
        val mobile = b.etMobile.text.toString().trim()
        val mpin = b.etMpin.text.toString().trim()
        b.btnLogin.isEnabled = false
        lifecycleScope.launch {
            try {
                // Runs before api(prefs), so the client is built for the URL that prefs holds
                // after this call; a changed baseUrl makes api build a new client.
                prefs.ensureLiveBaseUrl()
                // No 401 shortcut here: without a session a 401 is just a refused login to show.
                val res = RetrofitClient.api(prefs).login(mobile, mpin)
                val body = res.body()
                val token = body?.data?.token
                if (res.isSuccessful && body?.success == true && !token.isNullOrBlank()) {
                    val u = body.data?.user
                    // Falls back to "0.00" when the user or its balance string is missing.
                    val bal = u?.formattedBalance ?: "0.00"
                    // A user without a name is stored under the typed mobile, so 9876543210 then
                    // serves as the display name.
                    prefs.saveSession(token, u?.name ?: mobile, u?.mobile ?: mobile, bal)
                    prefs.rememberMobile = mobile
                    WalletBalance.publish(bal, prefs)
                    FcmRegistrar.reuploadIfLoggedIn(this@LoginActivity)
                    AppLockGate.markUnlocked()
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                } else {
                    err(res.serverMessage() ?: "Login failed (${res.code()})")
                }
            } catch (e: Exception) {
                err(getString(R.string.network_error))
            } finally {
                // Runs on every path, including after MainActivity has started.
                b.btnLogin.isEnabled = true
            }
        }
    }

    private fun err(msg: String) {
        b.tvError.text = msg
        b.tvError.visibility = View.VISIBLE
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
