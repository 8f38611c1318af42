/*
 * Checks FcmRegistrar and FirebaseOtpHelper under Robolectric. The first test starts its own
 * StubApiServer, logs in two users one after another, and reads which token the server stored for
 * each mobile. The second test records the OTP callbacks as strings, then completes a verification
 * with the code PhoneAuthProvider recorded.
 */
package com.cysavik.app

import android.app.Activity
import com.cysavik.app.TestSupport.app
import com.cysavik.app.TestSupport.loginAs
import com.cysavik.app.TestSupport.waitUntil
import com.cysavik.app.push.FcmRegistrar
import com.cysavik.app.push.FirebaseOtpHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** FCM token upload with its cached-token fallback, and phone OTP through the firebase-auth stand-in. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test fun fcmTokenUploadAndCachedFallback() {
        val server = TestSupport.startServer()
        try {
            // The default FirebaseApp lives for the whole process, and initializing it a second
            // time fails, so it is set up only when absent.
            if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
            loginAs(server, "9000000011")
            FcmRegistrar.saveAndUpload(app, "fcm-token-1")
            waitUntil { server.fcmTokens["9000000011"] == "fcm-token-1" }
            // A second mobile is needed because addUser refuses one already registered. No new
            // token is given here, so the upload has to reuse the one saved for the first user.
            loginAs(server, "9000000012")
            FcmRegistrar.reuploadIfLoggedIn(app)
            waitUntil { server.fcmTokens["9000000012"] == "fcm-token-1" }
        } finally {
            server.stop()
        }
    }

    @Test fun firebaseOtpHelper() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        val cb = object : FirebaseOtpHelper.OtpCallback {
            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) { events += "sent:$verificationId" }
            override fun onVerificationCompleted(credential: PhoneAuthCredential, smsCode: String?) { events += "done" }
            override fun onError(errorMsg: String) { events += "error" }
        }
        FirebaseOtpHelper.sendOtp(activity, "9876543210", callback = cb)
        // Five digits cannot form a valid number, so this request ends in onError.
        FirebaseOtpHelper.sendOtp(activity, "12345", callback = cb)
        waitUntil { events.size == 2 }
        // The events follow the order of the calls: the valid request's sent event comes first and
        // the error second.
        assertTrue(events[0].startsWith("sent:") && events[1] == "error")
        // The helper sends the ten-digit number with +91 in front, so that is the key the code is
        // recorded under.
        val code = PhoneAuthProvider.sentCodes.getValue("+919876543210")
        var credential: PhoneAuthCredential? = null
        // The verification ID from the sent event plus the recorded code gives the success lambda
        // a credential; the failure lambda is left empty.
        FirebaseOtpHelper.verifyCode(events[0].removePrefix("sent:"), code, { credential = it }, { })
        assertEquals(code, credential?.smsCode)
    }
}
