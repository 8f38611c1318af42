// A stand-in of firebase-auth's PhoneAuthCredential (firebase-auth is not served in this build), for tests and the start.
package com.google.firebase.auth

class PhoneAuthCredential(val smsCode: String?)
