package com.velbetro.timemaster.ui

import android.app.Application
import app.ads.AnalyticsHolder
import app.ads.DebugLog
import app.prefs.AppPreferences
import app.session.Upgrader
import app.timer.TimerState
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric

/**
 * The main [android.app.Application] that holds some global states.
 */
class MainApplication : Application() {

    /**
     * Set once the splash has been shown in this process; nothing in this class reads or writes it.
     */
    companion object {
        var splashShown = false
    }

    override fun onCreate() {
        super.onCreate()
        initLogger()
        AnalyticsHolder.init(this)
        Fabric.with(this, Crashlytics())
        // Every process start resets the stored timer state to Work, so a state left from before a
        // restart is discarded.
        AppPreferences.getInstance(this@MainApplication).setCurrentState(TimerState.Work)

        // 30 is the version code of this build.
        val upgrader = Upgrader()
        // A first launch only records the current version code; the upgrade path runs only for
        // later launches whose stored code is lower than 30.
        if (AppPreferences.getInstance(this@MainApplication).isFirstLaunch) {
            AppPreferences.getInstance(this).setVersionCode(30)
        } else {
            val lastSavedVersion = AppPreferences.getInstance(this@MainApplication).versionCode
            if (30 > lastSavedVersion) {
                // Runs for each process start until the stored code reaches 30.
                upgrader.upgrade(this, lastSavedVersion, 30)
            }
        }
    }

    private fun initLogger() {
        // Debug logging is switched on unconditionally, with no build-type check.
        DebugLog.enabled = true
        DebugLog.tag = "TimeMaster"
    }
}
