/*
 * Decides when the biometric lock screen must be shown. When the app goes to the background with
 * the lock enabled and a user logged in, the process-level onStop clears the unlocked flag. The
 * next ordinary activity to resume then launches BiometricLockActivity. install must run once with
 * the Application to wire both observers. markUnlocked also clears launchingLock, so a later
 * background trip can launch the lock again.
 */
package com.cysavik.app.util

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.cysavik.app.Trust777App
import com.cysavik.app.ui.lock.BiometricLockActivity
import com.cysavik.app.ui.splash.SplashActivity

/** Shows the biometric lock screen after the app was in the background. */
object AppLockGate : DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {
    @Volatile
    private var unlocked = false

    @Volatile
    private var wentBackground = false

    /**
     * Set while a lock launch is pending, so repeated resumes before unlocking do not stack more
     * lock screens; only markUnlocked resets it.
     */
    @Volatile
    private var launchingLock = false

    fun install(app: Application) {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        app.registerActivityLifecycleCallbacks(this)
    }

    fun markUnlocked() {
        unlocked = true
        wentBackground = false
        launchingLock = false
    }

    fun markLocked() {
        unlocked = false
    }

    /**
     * True only when logged in, with the lock enabled and no unlock since the last background
     * stop. Because unlocked starts false, a cold start also needs unlocking.
     */
    fun needsUnlock(): Boolean {
        val prefs = Trust777App.instance.prefs
        return prefs.isLoggedIn && prefs.biometricLockEnabled && !unlocked
    }

    override fun onStart(owner: LifecycleOwner) {
        // Background lock is handled in onStop.
    }

    /**
     * ProcessLifecycleOwner reports stop only once no activity of the app is visible, so moving
     * between the app's own screens does not lock it.
     */
    override fun onStop(owner: LifecycleOwner) {
        if (Trust777App.instance.prefs.biometricLockEnabled &&
            Trust777App.instance.prefs.isLoggedIn
        ) {
            wentBackground = true
            unlocked = false
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Skips the lock and splash screens themselves; otherwise the lock would relaunch over
        // itself.
        if (activity is BiometricLockActivity || activity is SplashActivity) return
        // Never show the lock screen over the login screen.
        if (activity.javaClass.name.contains("LoginActivity")) return
        if (!needsUnlock() || launchingLock) return
        launchingLock = true
        // REORDER_TO_FRONT brings an existing lock activity forward instead of creating another
        // one.
        activity.startActivity(
            Intent(activity, BiometricLockActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
        )
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
