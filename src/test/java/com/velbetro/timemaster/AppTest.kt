package com.velbetro.timemaster

import android.app.Application
import android.content.Intent
import android.os.Looper
import app.prefs.AppPreferences
import app.session.DurationCache
import app.timer.TimerState
import com.velbetro.timemaster.ui.MainApplication
import com.velbetro.timemaster.ui.activity.MainActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Base of the app's tests. Robolectric makes a new Application for each test but keeps Kotlin
 * objects for the whole run, as one process would: they are put back to a fresh start after
 * each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val prefs: AppPreferences get() = AppPreferences.getInstance(app)

    /**
     * With 0 ms, only tasks that are already due are run.
     */
    protected fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    protected fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity

    @After
    fun startFreshProcess() {
        // Clears the singleton so the next getInstance is built on this test's Application, not
        // one from an earlier test.
        AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Drops the default bus so subscribers left by earlier activities get no more events.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        DurationCache.clearCache()
        DurationCache.cycleCount = 0
        DurationCache.currentState = TimerState.Idl
        MainApplication.splashShown = false
        // Each test starts with this field set to true.
        MainActivity::class.java.getDeclaredField("isActivityAlive").apply { isAccessible = true }.set(null, true)
    }
}
