/*
 * Creates an account in two steps against the app's API. First the user requests an SMS OTP for a
 * ten-digit mobile number, then submits the mobile, a numeric MPIN, an optional referral and the
 * OTP. Both requests run in lifecycleScope and rebuild the API client from AppPrefs right after
 * ensureLiveBaseUrl. Failures are shown through err. A successful registration stores the returned
 * token and user data as the session, publishes the balance and marks the app lock unlocked, then
 * may offer biometric login before opening MainActivity as a fresh task.
 */
package com.cysavik.app.ui.account

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.prefs.AppPrefs
import com.cysavik.app.databinding.ActivityRegisterBinding
import com.cysavik.app.push.FcmRegistrar
import com.cysavik.app.ui.main.MainActivity
import com.cysavik.app.util.AppLockGate
import com.cysavik.app.util.BiometricHelper
import com.cysavik.app.util.FormValidation
import com.cysavik.app.util.ThemedDialogs
import com.cysavik.app.util.WalletBalance
import kotlinx.coroutines.launch

class RegisterActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener is set, so the handlers below can use it.
     */
    private lateinit var b: ActivityRegisterBinding

    /**
     * A getter, so each use reads the prefs held by the Trust777App instance rather than a field
     * of this activity.
     */
    val prefs: AppPrefs get() = Trust777App.instance.prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(b.root)
        prefs.ensureLiveBaseUrl()

        b.tvBackLogin.isClickable = true
        b.tvBackLogin.isFocusable = true
        b.tvBackLogin.setOnClickListener { finish() }

        b.btnTogglePassword.setOnClickListener {
            val et = b.etPassword
            // The field counts as hidden only when its input type is exactly numeric plus password
            // variation; any other type is switched to that hidden type.
            val isHidden = et.inputType == (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            if (isHidden) {
                et.inputType = InputType.TYPE_CLASS_NUMBER
                b.btnTogglePassword.setImageResource(R.drawable.ic_lucide_eye_off)
            } else {
                et.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                b.btnTogglePassword.setImageResource(R.drawable.ic_lucide_eye)
            }
            b.btnTogglePassword.setColorFilter(Color.parseColor("#64748B"))
            // Changing inputType can move the cursor, so it is put back at the end of the text, or
            // at 0 when the field is empty.
            et.setSelection(et.text?.length ?: 0)
        }

        b.btnSendOtp.setOnClickListener { sendRegisterOtp() }

        b.btnRegister.setOnClickListener { doRegister() }
    }

    private fun sendRegisterOtp() {
        b.tvError.visibility = View.GONE
        // Only digits are kept, so "98765 43210" becomes "9876543210" (10 digits) and passes,
        // while "+91 98765 43210" gives 12 digits and fails.
        val mobile = b.etMobile.text?.toString()?.trim()?.filter { it.isDigit() } ?: ""
        if (mobile.length != 10) { err(getString(R.string.err_mobile_invalid)); return }
        b.btnSendOtp.isEnabled = false
        b.btnSendOtp.text = "Sending OTP..."
        lifecycleScope.launch {
            try {
                prefs.ensureLiveBaseUrl()
                val api = RetrofitClient.api(prefs)
                // The second argument marks this OTP request as one for registration.
                val res = api.sendOtp(mobile, "register")
                // The button is restored before the body is inspected, so both the success and
                // server-failure branches leave it usable; the catch block restores it separately.
                b.btnSendOtp.isEnabled = true
                b.btnSendOtp.text = "Send SMS OTP"
                val body = res.body()
                // A 2xx status alone is not enough; the body's success flag must also be true,
                // otherwise the server's message or a fallback text is shown.
                if (res.isSuccessful && body?.success == true) {
                    Toast.makeText(this@RegisterActivity, body.message ?: "OTP sent", Toast.LENGTH_LONG).show()
                    b.etOtp.requestFocus()
                } else {
                    err(body?.message ?: "Failed to send OTP")
                }
            } catch (e: Exception) {
                b.btnSendOtp.isEnabled = true
                b.btnSendOtp.text = "Send SMS OTP"
                err(e.localizedMessage ?: "Network error")
            }
        }
    }

    private fun doRegister() {
        b.tvError.visibility = View.GONE
        // Both validators run so each field can show its own state
        val mobileOk = FormValidation.mobile(b.etMobile, null)
        val mpinOk = FormValidation.mpin(b.etPassword, null)
        // Read as digits only and checked just for length: "12 34" becomes "1234" and passes,
        // "123" fails.
        val otp = b.etOtp.text?.toString()?.trim()?.filter { it.isDigit() } ?: ""
        if (!mobileOk) {
            err(getString(R.string.err_mobile_invalid)); return
        }
        if (!mpinOk) {
            err(getString(R.string.err_mpin_invalid)); return
        }
        if (otp.length < 4) { err("Enter SMS OTP (request OTP first)"); return }

        // The mobile is trimmed but not digit-filtered here, and the same value is sent as the
        // name.
        val mobile = b.etMobile.text?.toString()?.trim() ?: ""
        val name = mobile
        val mpin = b.etPassword.text?.toString()?.trim()?.filter { it.isDigit() } ?: ""
        val email = ""
        val ref = b.etRef.text?.toString()?.trim() ?: ""

        // Re-enabled in the finally block, which runs on success, server failure and exceptions
        // alike.
        b.btnRegister.isEnabled = false
        b.btnRegister.text = "Processing..."

        lifecycleScope.launch {
            try {
                prefs.ensureLiveBaseUrl()
                val api = RetrofitClient.api(prefs)
                val res = api.register(name, mobile, mpin, email, ref, otp)
                val body = res.body()
                // Needs a 2xx status, success == true and a non-blank token. A body-less 200 reply
                // falls to the else branch and reports "Registration failed (200)".
                if (res.isSuccessful && body?.success == true && body.data?.token?.isNullOrBlank() == false) {
                    val u = body.data!!.user
                    val bal = u?.formattedBalance ?: "0.00"
                    // Fields missing from the returned user fall back to the values typed here,
                    // and a missing balance is stored as "0.00".
                    prefs.saveSession(
                        body.data!!.token!!, u?.name ?: name, u?.mobile ?: mobile, bal
                    )
                    // The session is saved first, so the balance publish, push re-upload and
                    // unlock all run with the new token already in prefs.
                    WalletBalance.publish(bal, prefs)
                    FcmRegistrar.reuploadIfLoggedIn(this@RegisterActivity)
                    AppLockGate.markUnlocked()
                    Toast.makeText(this@RegisterActivity, body.message ?: "Account created", Toast.LENGTH_SHORT).show()
                    offerBiometricThenHome()
                } else {
                    err(body?.message ?: ("Registration failed (${res.code()})"))
                }
            } catch (e: Exception) {
                err(e.localizedMessage ?: getString(R.string.network_error))
            } finally {
                b.btnRegister.isEnabled = true
                b.btnRegister.text = "Create Account"
            }
        }
    }

    /** Register ke baad fingerprint appear kare — turant enable | skip */
    private fun offerBiometricThenHome() {
        // The dialog appears only when the device can authenticate and biometric lock is still
        // off; otherwise the user goes straight home.
        if (!BiometricHelper.canAuthenticate(this)) {
            goHome()
            return
        }
        if (prefs.biometricLockEnabled) {
            goHome()
            return
        }
        // Biometric lock is turned on only after a successful prompt; Not now or a prompt error
        // still leads home without changing the setting.
        ThemedDialogs.confirm(
            context = this,
            title = "Enable biometric login?",
            message = "Use fingerprint or face unlock for faster & safer login next time you open the app.\n\nYou can change this later in Profile → App Lock.",
            positiveLabel = "Enable",
            negativeLabel = "Not now",
            destructive = false,
            iconRes = R.drawable.ic_lucide_fingerprint,
            onPositive = {
                BiometricHelper.show(
                    this,
                    title = getString(R.string.app_lock),
                    subtitle = "Confirm fingerprint / face to enable",
                    onSuccess = {
                        prefs.biometricLockEnabled = true
                        AppLockGate.markUnlocked()
                        Toast.makeText(this@RegisterActivity, "Biometric login ON", Toast.LENGTH_SHORT).show()
                        goHome()
                    },
                    onError = { msg ->
                        Toast.makeText(this@RegisterActivity, msg, Toast.LENGTH_SHORT).show()
                        goHome()
                    }
                )
            },
            onNegative = { goHome() }
        )
    }

    fun goHome() {
        // NEW_TASK with CLEAR_TASK removes this screen and everything beneath it from the back
        // stack, so Back from MainActivity does not return here.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /**
     * Each error is shown both inline and as a short toast; tvError is hidden again when a new
     * attempt starts.
     */
    private fun err(msg: String) {
        b.tvError.text = msg
        b.tvError.visibility = View.VISIBLE
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
