/*
 * Toggles the biometric app lock setting. onCreate shows whether biometrics are available,
 * disables the switch if they are not, and sets it from prefs through setSwitch so no prompt runs.
 * onToggle then handles the user's changes. Turning the lock off saves at once, while turning it
 * on saves only after a successful biometric prompt. A failed prompt flips the switch back.
 */
package com.cysavik.app.ui.profile

import android.os.Bundle
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cysavik.app.Trust777App
import com.cysavik.app.databinding.ActivityAppLockBinding
import com.cysavik.app.util.AppLockGate
import com.cysavik.app.util.BiometricHelper

class AppLockActivity : AppCompatActivity() {

    private lateinit var b: ActivityAppLockBinding
    private val prefs get() = Trust777App.instance.prefs

    /**
     * While the prompt is pending the switch shows on, but prefs stay unchanged until onSuccess.
     */
    private val onToggle = CompoundButton.OnCheckedChangeListener { _, on ->
        if (!on) {
            prefs.biometricLockEnabled = false
            return@OnCheckedChangeListener
        }
        // The lock only turns on after the user has proved the biometric works.
        BiometricHelper.show(this, "Enable App Lock", "Confirm fingerprint / face to enable",
            onSuccess = {
                prefs.biometricLockEnabled = true
                AppLockGate.markUnlocked()
                Toast.makeText(this, "App Lock ON", Toast.LENGTH_SHORT).show()
            },
            onError = { msg ->
                setSwitch(false)
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAppLockBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        val can = BiometricHelper.canAuthenticate(this)
        b.tvBioSub.text = if (can) "Unlock with fingerprint or face when the app opens"
        else "Biometric unlock is not available on this device"
        b.swBio.isEnabled = can
        setSwitch(prefs.biometricLockEnabled)
    }

    /** Sets the switch without running the listener. */
    private fun setSwitch(on: Boolean) {
        // Detaching first keeps programmatic changes, such as the revert on error, from
        // re-entering onToggle and opening another prompt.
        b.swBio.setOnCheckedChangeListener(null)
        b.swBio.isChecked = on
        b.swBio.setOnCheckedChangeListener(onToggle)
    }
}
