/*
 * Checks timer rules without a running screen. It covers how CountDownButtons turns integer state
 * codes into icons and listener calls, and how TimerNotifier names its channels and picks one for
 * a tick notification. It also checks how DurationCache holds durations until cleared and how the
 * preferences store the timer state as an integer code. Each test starts from the fresh
 * preferences and objects that AppTest restores, so only values set here are in play.
 */
package com.velbetro.timemaster.session

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.view.ContextThemeWrapper
import android.widget.ImageView
import app.session.DurationCache
import app.session.TimerNotifier
import app.timer.TimerState
import com.velbetro.timemaster.AppTest
import com.velbetro.timemaster.ui.view.CountDownButtons
import com.xfanteam.xuanguanzs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TimerRulesTest : AppTest() {

    /**
     * Listener calls in the order they fire; JUnit makes a new instance for each test, so the list
     * starts empty every time.
     */
    private val calls = mutableListOf<String>()

    /**
     * Each listener method only appends its name to calls, so a test learns which action a click
     * chose by reading the list.
     */
    private fun buttons() = CountDownButtons(ContextThemeWrapper(app, R.style.AppTheme)).apply {
        setCountButtonsListener(object : CountDownButtons.CountDownListener {
            override fun onResume() { calls += "resume" }
            override fun onStartWork() { calls += "work" }
            override fun onStartLongBreak() { calls += "long break" }
            override fun onStartBreak() { calls += "break" }
            override fun onPause() { calls += "pause" }
            override fun onStop() { calls += "stop" }
        })
    }

    /**
     * Clicks the first button, then the second, and reads each drawable's resource id right after
     * its own click, so the result is the icon the click left in place.
     */
    private fun CountDownButtons.tapBoth(): List<Int?> = listOf(R.id.iv_button_one, R.id.iv_button_two).map {
        val button = findViewById<ImageView>(it)
        button.performClick()
        shadowOf(button.drawable).createdFromResId
    }

    @Test
    fun buttonsFollowTheStatusCodes() {
        val buttons = buttons()
        // Codes -1, 4 and 5 all give the idle pair. Code 1 is set first each round, so every check
        // sees the code switch the icons from the running pair back to the idle pair.
        for (status in listOf(-1, 4, 5)) {
            buttons.setCurrentState(1)
            buttons.setCurrentState(status)
            assertEquals(listOf(R.drawable.ic_vector_work, R.drawable.ic_vector_break), buttons.tapBoth())
        }
        // Codes 1 and 3 give pause and stop; code 2 gives resume and stop.
        for (status in listOf(1, 3)) {
            buttons.setCurrentState(status)
            assertEquals(listOf(R.drawable.ic_vector_pause, R.drawable.ic_vector_stop), buttons.tapBoth())
            buttons.setCurrentState(2)
            assertEquals(listOf(R.drawable.ic_vector_resume, R.drawable.ic_vector_stop), buttons.tapBoth())
        }
        // The expected log has 14 entries. Three idle rounds give work then break (6 entries), and
        // each of the two running codes gives pause, stop from the running pair and resume, stop
        // from the paused pair (8 entries).
        assertEquals(List(3) { listOf("work", "break") }.flatten() + List(2) { listOf("pause", "stop", "resume", "stop") }.flatten(), calls)
        // setCurrentState also writes the state to the preferences; the last code set was 2, which
        // reads back as Break.
        assertEquals(TimerState.Break, prefs.currentState)
        // Code 6 is outside the known codes and throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { buttons.setCurrentState(6) }
    }

    @Test
    fun channelsCarryTheChosenRingtoneInTheirIdAndSound() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val uri = "content://media/internal/audio/media/7"
        // The ringtone is set before the channels are made, because the work channel's id is the
        // base id followed by the URI itself, so each ringtone gets its own channel.
        prefs.setWorkDoneNotificationRingtoneUri(uri)
        TimerNotifier().createChannels(app)

        val work = manager.getNotificationChannel("com.xfanteam.brainfocus.v1_work_important$uri")
        assertEquals(Uri.parse(uri), work.sound)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, work.importance)
        // No break ringtone is set here, so the break channel's id carries no URI, and the normal
        // channel has no sound.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("com.xfanteam.brainfocus.v1_break_important").importance)
        assertNull(manager.getNotificationChannel("com.xfanteam.brainfocus.v1_normal").sound)

        // deleteChannel rebuilds the id from the same type and URI; after it the channel is gone.
        TimerNotifier().deleteChannel(app, TimerNotifier.ChannelType.Work, uri)
        assertNull(manager.getNotificationChannel("com.xfanteam.brainfocus.v1_work_important$uri"))
    }

    @Test
    fun endNotificationGoesToTheSoundingChannelOnlyWhenAsked() {
        prefs.setBreakDoneNotificationRingtoneUri("content://media/internal/audio/media/8")
        // The last argument picks the sounding channel. A long break goes to the break channel
        // with the break ringtone appended, and its title is the break-end text.
        val loud = TimerNotifier().buildTickNotification(app, TimerState.LongBreak, 5, 0, true)
        assertEquals("com.xfanteam.brainfocus.v1_break_importantcontent://media/internal/audio/media/8", loud.channelId)
        assertEquals(app.getString(R.string.notification_break_end), loud.extras.getString(Notification.EXTRA_TITLE))

        // With false, even a Work tick goes to the normal channel and gets the generic
        // countdown-finished title.
        val quiet = TimerNotifier().buildTickNotification(app, TimerState.Work, 5, 0, false)
        assertEquals("com.xfanteam.brainfocus.v1_normal", quiet.channelId)
        assertEquals(app.getString(R.string.notification_content_count_down_finished), quiet.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun durationsAreCachedUntilClearedAndIdlHasNone() {
        prefs.setWorkTimeDuration(60000L)
        assertEquals(60000L, DurationCache.getDurationForState(app, TimerState.Work))
        prefs.setWorkTimeDuration(120000L)
        // The cache answers from its first read, so a later preference change is not seen until
        // clearCache.
        assertEquals(60000L, DurationCache.getDurationForState(app, TimerState.Work))
        DurationCache.clearCache()
        assertEquals(120000L, DurationCache.getDurationForState(app, TimerState.Work))
        // Idl has no duration and throws.
        assertThrows(IllegalArgumentException::class.java) { DurationCache.getDurationForState(app, TimerState.Idl) }

        prefs.setCurrentState(TimerState.LongBreak)
        // getCurrentDuration takes the state from the preferences. No long break duration is set,
        // so 1 200 000 ms (20 × 60 000) comes back from the defaults.
        assertEquals(1200000L, DurationCache.getCurrentDuration(app))
    }

    @Test
    fun timerStateIsStoredAsItsCode() {
        prefs.setCurrentState(TimerState.Break)
        // Break is stored as 2 under "current_state" in the "time_master" file.
        assertEquals(2, app.getSharedPreferences("time_master", Context.MODE_PRIVATE).getInt("current_state", 0))
        prefs.setCurrentState(TimerState.LongBreak)
        assertEquals(TimerState.LongBreak, prefs.currentState)
        // An unknown stored code such as 9 reads back as Work rather than failing.
        app.getSharedPreferences("time_master", Context.MODE_PRIVATE).edit().putInt("current_state", 9).commit()
        assertEquals(TimerState.Work, prefs.currentState)
        // Idl can never be stored.
        assertThrows(IllegalArgumentException::class.java) { prefs.setCurrentState(TimerState.Idl) }
    }
}
