/*
 * Wraps phone-number verification. sendOtp normalises the number and builds PhoneAuthOptions with
 * a 60-second timeout and the caller's activity, then starts verification and relays each SDK
 * callback to the caller's OtpCallback. The verificationId delivered through onCodeSent is later
 * passed to verifyCode together with the code the user typed. verifyCode only builds a credential
 * and does not sign in. Errors from setup, from the SDK or from credential creation all reach the
 * caller as a message string, with a fallback text when the exception has no message.
 */
package com.cysavik.app.push

import android.app.Activity
import android.util.Log
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit

/**
 * Helper class to interface with Firebase Auth's native phone number verification flow.
 */
object FirebaseOtpHelper {
    private const val TAG = "FirebaseOtpHelper"

    /**
     * Callers get exactly one of these per outcome reported by the SDK, and on the thread the SDK
     * uses for its callbacks.
     */
    interface OtpCallback {
        fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken)
        /**
         * smsCode is nullable because an instantly verified credential may carry no code.
         */
        fun onVerificationCompleted(credential: PhoneAuthCredential, smsCode: String?)
        fun onError(errorMsg: String)
    }

    /**
     * Send SMS OTP to the mobile number via Firebase Auth.
     * Instant or auto-retrieved verification is reported through onVerificationCompleted.
     */
    fun sendOtp(
        activity: Activity,
        mobileNumber: String,
        resendToken: PhoneAuthProvider.ForceResendingToken? = null,
        callback: OtpCallback
    ) {
        try {
            val auth = FirebaseAuth.getInstance()
            auth.setLanguageCode("en")

            // Format to international format required by Firebase Auth
            val formatted = when {
                // Numbers that already start with "+" pass through unchanged. A 10-digit number
                // such as 9876543210 becomes +919876543210. Anything else just gets "+" prepended,
                // so 447700900123 becomes +447700900123.
                mobileNumber.startsWith("+") -> mobileNumber
                mobileNumber.length == 10 -> "+91$mobileNumber"
                else -> "+$mobileNumber"
            }

            Log.i(TAG, "Sending Firebase SMS OTP to $formatted")

            val verificationCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                    Log.i(TAG, "Instant verification or SMS auto-retrieved!")
                    val smsCode = credential.smsCode
                    callback.onVerificationCompleted(credential, smsCode)
                }

                override fun onVerificationFailed(e: FirebaseException) {
                    Log.w(TAG, "Verification failed: ${e.message}")
                    callback.onError(e.localizedMessage ?: "OTP verification failed")
                }

                override fun onCodeSent(
                    verificationId: String,
                    token: PhoneAuthProvider.ForceResendingToken
                ) {
                    Log.i(TAG, "SMS OTP code sent to device")
                    callback.onCodeSent(verificationId, token)
                }
            }

            val builder = PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(formatted)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(activity)
                .setCallbacks(verificationCallbacks)

            // Passing the token from an earlier onCodeSent makes the SDK send a fresh SMS instead
            // of reusing the pending request.
            if (resendToken != null) {
                builder.setForceResendingToken(resendToken)
            }

            val options = builder.build()
            // Results arrive later through verificationCallbacks; only errors thrown while
            // building or starting the request reach the catch below.
            PhoneAuthProvider.verifyPhoneNumber(options)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start phone auth: ${e.message}")
            callback.onError(e.localizedMessage ?: "Failed to send SMS OTP")
        }
    }

    fun verifyCode(
        verificationId: String,
        code: String,
        onSuccess: (PhoneAuthCredential) -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            // onSuccess means a credential object was built, not that the code was accepted.
            val credential: PhoneAuthCredential = PhoneAuthProvider.getCredential(verificationId, code)
            onSuccess(credential)
        } catch (e: Exception) {
            onError(e.localizedMessage ?: "Invalid OTP code")
        }
    }
}
