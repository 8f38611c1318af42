// A stand-in of firebase-auth's PhoneAuthOptions (firebase-auth is not served in this build), for tests and the start.
package com.google.firebase.auth

import android.app.Activity
import java.util.concurrent.TimeUnit

class PhoneAuthOptions internal constructor(
    val phoneNumber: String,
    val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
    val forceResendingToken: PhoneAuthProvider.ForceResendingToken?,
) {
    /** Timeout and activity are accepted and not used: the stand-in answers at once. */
    class Builder internal constructor() {
        private var phone: String? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        private var token: PhoneAuthProvider.ForceResendingToken? = null

        fun setPhoneNumber(phoneNumber: String) = apply { phone = phoneNumber }
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun setForceResendingToken(token: PhoneAuthProvider.ForceResendingToken) = apply { this.token = token }

        fun build() = PhoneAuthOptions(
            requireNotNull(phone) { "Phone number is required" }, requireNotNull(callbacks) { "Callbacks are required" }, token,
        )
    }

    companion object {
        /**
         * The auth argument is dropped, while the library ties the options it builds to that
         * FirebaseAuth.
         */
        @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}
