/*
 * Checks the startup path: the state a fresh install starts with, and where the splash screen
 * leads. The splash waits before starting its next screen, so the tests advance the looper in
 * steps and read the resulting intent with nextStartedActivity. The second test reruns
 * app.onCreate to show that startup resets a stored Break state to Work, and that a seen tutorial
 * sends the splash to the main screen.
 */
package com.velbetro.timemaster.ui

import android.widget.TextView
import app.timer.TimerState
import com.velbetro.timemaster.AppTest
import com.velbetro.timemaster.ui.activity.MainActivity
import com.velbetro.timemaster.ui.activity.SplashActivity
import com.velbetro.timemaster.ui.activity.TutorialGuideActivity
import com.xfanteam.xuanguanzs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {

    @Test
    fun firstLaunchRecordsTheVersionAndTheSplashOpensTheTutorial() {
        assertEquals(30, prefs.versionCode)
        assertEquals(TimerState.Work, prefs.currentState)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.slogan), splash.findViewById<TextView>(R.id.tv_slogan).text)
        // Nothing has started at 1400 ms, and the next 100 ms crosses the splash delay, so that
        // delay lies between 1400 and 1500 ms.
        idle(1400)
        assertNull(nextStartedActivity())
        idle(100)
        assertEquals(TutorialGuideActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun startPutsTheTimerBackToWorkAndTheSplashOpensTheMainScreenOnceTheTutorialWasSeen() {
        prefs.setCurrentState(TimerState.Break)
        prefs.shouldShowTutorialGuide = false
        // Rerunning startup with Break stored shows that app creation itself puts the timer back
        // to Work.
        app.onCreate()
        assertEquals(TimerState.Work, prefs.currentState)

        Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle(1500)
        assertEquals(MainActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        // later starts in the same process skip the wait
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // No idle is needed here, because the start is already recorded during setup.
        assertEquals(MainActivity::class.java.name, nextStartedActivity()!!.component!!.className)
    }
}
