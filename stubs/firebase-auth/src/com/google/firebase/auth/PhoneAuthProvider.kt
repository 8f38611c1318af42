// A stand-in of firebase-auth's PhoneAuthProvider (firebase-auth is not served in this build), for tests and the start.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/** Answers on the main looper: a failure for a number not in E.164 form, else a code "sent" by SMS. */
class PhoneAuthProvider private constructor() {
    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    companion object {
        /** The SMS stand-in's outbox: phone number (E.164) → the last code sent to it. */
        @JvmStatic val sentCodes: MutableMap<String, String> = ConcurrentHashMap()
        private val E164 = Regex("\\+\\d{10,15}")

        /**
         * Never calls onVerificationCompleted, which the library may call on instant verification
         * or auto-retrieval.
         */
        @JvmStatic fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val cb = options.callbacks
            val main = Handler(Looper.getMainLooper())
            if (!options.phoneNumber.matches(E164)) {
                main.post { cb.onVerificationFailed(FirebaseException("The format of the phone number provided is incorrect.")) }
                return
            }
            val id = UUID.randomUUID().toString()
            sentCodes[options.phoneNumber] = (100000 + Random.nextInt(900000)).toString()
            val token = options.forceResendingToken ?: ForceResendingToken()
            main.post { cb.onCodeSent(id, token) }
        }

        /**
         * The verificationId is ignored, so any id pairs with any code, unlike the library, whose
         * credential keeps both.
         */
        @JvmStatic fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(code)
    }
}
