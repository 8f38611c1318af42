// A stand-in of firebase-auth's FirebaseAuth (firebase-auth is not served in this build), for tests and the start.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    private var language: String? = null

    fun setLanguageCode(languageCode: String) { language = languageCode }
    fun getLanguageCode(): String? = language

    companion object {
        private val instance = FirebaseAuth()
        /**
         * Works with no FirebaseApp at all, unlike the library, which throws when the default
         * FirebaseApp has not been initialized.
         */
        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}
