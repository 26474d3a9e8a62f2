/*
 * Runs MainActivity together with CountDownService under Robolectric's paused main looper. It
 * checks what the user sees: the countdown text, the foreground notification and its actions, the
 * button icons, wifi, the screen-on flag, the battery and rate dialogs, the ticking sound and the
 * session indicator. Robolectric does not run started services by itself, so runService takes each
 * intent the app started and feeds it to a single ServiceController made from the first intent.
 * idle(ms) moves the looper clock forward, and that is what makes the countdown tick. start() is
 * for buttons whose countdown begins after the ring animation; tap() is for buttons that act at
 * once.
 */
package com.velbetro.timemaster.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.velbetro.timemaster.AppTest
import com.velbetro.timemaster.service.CountDownService
import com.velbetro.timemaster.ui.activity.MainActivity
import com.xfanteam.xuanguanzs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger

class MainScreenTest : AppTest() {

    /**
     * Set by open(); every test calls open() before it uses main.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Null until the first service intent arrives; after that, one controller keeps the service's
     * state across all its commands.
     */
    private var service: ServiceController<CountDownService>? = null
    private val main get() = controller.get()
    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun open(neverAskBattery: Boolean = true) {
        // Written before the activity is built, because the battery prompt is decided during
        // setup; the default true keeps the prompt out of most tests.
        prefs.setNeverShowIgnoringBatteryOptimization(neverAskBattery)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /** Hands the intents that the app sent to CountDownService to one running service. */
    private fun runService() {
        while (true) {
            // nextStartedService removes the intent it returns, so the loop ends once every
            // pending intent has been delivered.
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(CountDownService::class.java, intent).create()
            service = controller
            // Each intent goes through startCommand with flags 0 and start id 1, as a new start
            // would.
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    private fun tap(id: Int) {
        main.findViewById<View>(id).performClick()
        idle()
        runService()
    }

    /** Taps a start button and lets the ring's enter animation end, which starts the service. */
    private fun start(id: Int) {
        main.findViewById<View>(id).performClick()
        waitForServiceStart()
    }

    /** The ring's enter animation ends before the service's countdown starts. */
    private fun waitForServiceStart() {
        // Polls for at most 30 × 100 ms = 3 s of looper time. peekNextStartedService leaves the
        // intent queued, so runService still delivers it; if none comes, the test goes on after 3
        // s.
        repeat(30) { if (shadowOf(app).peekNextStartedService() == null) idle(100) }
        runService()
    }

    private fun timeText() = main.findViewById<TextView>(R.id.tv_count_down_time).text.toString()

    /**
     * "MM:SS" to whole seconds, e.g. "24:58" gives 24 × 60 + 58 = 1498.
     */
    private fun seconds() = timeText().split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    /**
     * The last notification the manager holds, or null when there is none.
     */
    private fun notification(): Notification? = shadowOf(notificationManager).allNotifications.lastOrNull()

    private fun title(notification: Notification?) = notification!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun actions(notification: Notification?) = notification!!.actions.map { it.title.toString() }

    private fun buttonImage(id: Int) = shadowOf(main.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Null when no fragment has the tag.
     */
    private fun dialog(tag: String) = (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog

    @Test
    fun workButtonCountsTheWorkDurationDown() {
        // 25 × 60 000 ms, so the first tick shows "24:59".
        prefs.setWorkTimeDuration(25 * 60000L)
        open()
        start(R.id.iv_button_one)

        // the first tick comes a few milliseconds in, and whole seconds are truncated
        assertEquals("24:59", timeText())
        assertEquals(app.getString(R.string.work_time_left, "24:59"), title(notification()))
        assertEquals(listOf(app.getString(R.string.btn_pause), app.getString(R.string.btn_stop)), actions(notification()))
        assertEquals(R.drawable.ic_vector_pause, buttonImage(R.id.iv_button_one))
        idle(1000)
        // Each further second of looper time takes one second off both the screen and the
        // notification title.
        assertEquals("24:58", timeText())
        assertEquals(app.getString(R.string.work_time_left, "24:58"), title(notification()))
    }

    @Test
    fun longBreakFollowsTheSetNumberOfWorkSessions() {
        prefs.setLongBreak(true)
        prefs.setWorkSessionsBeforeLongBreak(2)
        prefs.setWorkTimeDuration(60000L)
        prefs.setLongBreakDuration(20 * 60000L)
        open()
        // Each 61 s idle outlasts a 60 s session, so two work sessions finish back to back.
        repeat(2) {
            start(R.id.iv_button_one)
            idle(61000)
        }
        // With the set number of sessions done, the end notification offers the long break.
        assertEquals(listOf(app.getString(R.string.work), app.getString(R.string.long_break), app.getString(R.string.btn_cancel)),
                actions(notification()))

        start(R.id.iv_button_one)
        // The first button now starts the 20-minute long break.
        assertEquals(app.getString(R.string.long_break_time_left, "19:59"), title(notification()))
    }

    @Test
    fun pauseFreezesResumeGoesOnAndStopAsksFirst() {
        prefs.setWorkTimeDuration(10 * 60000L)
        open()
        start(R.id.iv_button_one)
        idle(2000)
        // Pausing swaps the notification actions to resume and stop and the button to the resume
        // icon.
        tap(R.id.iv_button_one)
        assertEquals(listOf(app.getString(R.string.btn_resume), app.getString(R.string.btn_stop)), actions(notification()))
        assertEquals(R.drawable.ic_vector_resume, buttonImage(R.id.iv_button_one))
        val paused = seconds()
        idle(5000)
        // Five seconds of looper time leave the paused value unchanged.
        assertEquals(paused, seconds())

        tap(R.id.iv_button_one)
        idle(1000)
        assertEquals(paused - 2, seconds())
        // a start while the resumed countdown runs starts no second timer from the full duration
        controller.newIntent(Intent(app, MainActivity::class.java).setAction("start"))
        // The start intent reaches the running activity through newIntent.
        waitForServiceStart()
        val running = seconds()
        // The value keeps falling from where it was instead of jumping back to the full ten
        // minutes.
        assertTrue(running < paused - 2)

        tap(R.id.iv_button_two)
        (dialog("StopAlertDialogFragment") as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(1000)
        assertEquals(running - 1, seconds())

        tap(R.id.iv_button_two)
        (dialog("StopAlertDialogFragment") as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The service gets the stop intent here, after the confirmation.
        runService()
        assertEquals("00:00", timeText())
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        assertEquals(R.drawable.ic_vector_work, buttonImage(R.id.iv_button_one))
        // A further minute leaves "00:00", so no countdown is still running after the stop.
        idle(60000)
        assertEquals("00:00", timeText())
    }

    @Test
    fun finishedWorkNotifiesBringsTheScreenUpAndCountsTheSession() {
        prefs.setWorkTimeDuration(60000L)
        open()
        start(R.id.iv_button_one)
        // Drains any activity start made while starting, so the check below sees only the one made
        // when the work ends.
        nextStartedActivity()
        idle(61000)

        val end = notification()
        assertEquals(app.getString(R.string.notification_work_end), title(end))
        assertEquals(listOf(app.getString(R.string.work), app.getString(R.string.have_a_break), app.getString(R.string.btn_cancel)), actions(end))
        assertEquals(MainActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        // The finished work session is counted once.
        assertEquals(1L, prefs.finishedCount)
        assertEquals(R.drawable.ic_vector_work, buttonImage(R.id.iv_button_one))

        // the end notification's break action reaches the running main screen
        controller.newIntent(shadowOf(end!!.actions[1].actionIntent).savedIntent)
        waitForServiceStart()
        assertEquals(app.getString(R.string.break_time_left, "04:59"), title(notification()))
    }

    @Test
    fun notificationActionsReachTheMainScreen() {
        open()
        // a resume with nothing paused still answers startForegroundService, then leaves the foreground
        controller.newIntent(Intent(app, MainActivity::class.java).setAction("resume"))
        runService()
        // Robolectric records the foreground notification id, 1, for this start.
        assertEquals(1, shadowOf(service!!.get()).lastForegroundNotificationId)
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        start(R.id.iv_button_one)
        fun act(title: Int) {
            // Finds the notification action by its shown title.
            val action = notification()!!.actions.first { it.title == app.getString(title) }
            controller.newIntent(shadowOf(action.actionIntent).savedIntent)
            idle()
            runService()
        }
        act(R.string.btn_pause)
        assertEquals(app.getString(R.string.btn_resume), actions(notification())[0])
        act(R.string.btn_resume)
        assertEquals(app.getString(R.string.btn_pause), actions(notification())[0])
        // The stop action only opens the stop dialog; it does not stop the countdown.
        act(R.string.btn_stop)
        assertNotNull(dialog("StopAlertDialogFragment"))

        fun send(action: String) {
            controller.newIntent(Intent(app, MainActivity::class.java).setAction(action))
            waitForServiceStart()
        }
        // cancel removes the notification.
        send("cancel")
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        send("work")
        // work with nothing set uses the default 30 minutes.
        assertEquals(app.getString(R.string.work_time_left, "29:59"), title(notification()))
        send("cancel")
        send("long_break")
        // long_break uses the default 20 minutes.
        assertEquals(app.getString(R.string.long_break_time_left, "19:59"), title(notification()))
    }

    @Test
    fun wifiIsOffWhileWorkRuns() {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.isWifiEnabled = true
        prefs.setDisableWifiDuringWorkSession(true)
        open()
        start(R.id.iv_button_one)
        // Wifi goes off when work starts, back on at pause, off again at resume and on after a
        // confirmed stop.
        assertFalse(wifi.isWifiEnabled)
        tap(R.id.iv_button_one)
        assertTrue(wifi.isWifiEnabled)
        tap(R.id.iv_button_one)
        assertFalse(wifi.isWifiEnabled)
        tap(R.id.iv_button_two)
        (dialog("StopAlertDialogFragment") as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(wifi.isWifiEnabled)
    }

    @Test
    fun screenStaysOnWhileShownWhenSet() {
        open()
        // Keep-screen-on is on by default, so the flag is set while the screen is shown and
        // cleared when it pauses.
        assertTrue(shadowOf(main.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        controller.pause()
        assertFalse(shadowOf(main.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
    }

    @Test
    fun batteryPromptCanBeNeverShownCancelledOrConfirmed() {
        open(neverAskBattery = false)
        val tag = "IgnoreBatteryOptimizationDialogFragment"
        (dialog(tag) as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStartedActivity()!!.action)

        // Stopping and starting the activity shows the prompt again.
        controller.stop().start()
        idle()
        (dialog(tag) as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button closes the prompt without setting never-show.
        assertFalse(prefs.isNeverShowIgnoringBatteryOptimization)
        (dialog(tag) as android.app.AlertDialog?)?.let { assertFalse(it.isShowing) }

        controller.stop().start()
        idle()
        (dialog(tag) as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // The neutral button sets never-show, so the next start shows no prompt.
        assertTrue(prefs.isNeverShowIgnoringBatteryOptimization)
        controller.stop().start()
        idle()
        assertNull(dialog(tag))
    }

    @Test
    fun tickingPlaysEachWorkSecondWhenSet() {
        val players = AtomicInteger()
        // Each MediaPlayer created is counted as one tick sound.
        ShadowMediaPlayer.setCreateListener { _, _ -> players.incrementAndGet() }
        prefs.setTicking(true)
        open()
        start(R.id.iv_button_one)
        idle(2000)
        Thread.sleep(500)
        // At least two ticks in two seconds of work.
        assertTrue(players.get() >= 2)

        // The setting is read while the countdown runs: turning it off stops new ticks without a
        // restart.
        prefs.setTicking(false)
        val before = players.get()
        idle(2000)
        Thread.sleep(500)
        assertEquals(before, players.get())

        prefs.setTicking(true)
        tap(R.id.iv_button_two)
        (dialog("StopAlertDialogFragment") as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        runService()
        // After a confirmed stop, the second button starts a break, and a break plays no ticks
        // even with ticking on.
        start(R.id.iv_button_two)
        idle(2000)
        Thread.sleep(500)
        assertEquals(before, players.get())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sessionIndicatorShowsFinishedAndRunningWorkSessions() {
        prefs.setLongBreak(true)
        prefs.setWorkSessionsBeforeLongBreak(3)
        prefs.setWorkTimeDuration(60000L)
        open()
        start(R.id.iv_button_one)
        idle(61000)
        // One work session is done and the second is running out of three.
        start(R.id.iv_button_one)

        val indicator = main.findViewById<View>(R.id.work_session_indicator)
        assertEquals(View.VISIBLE, indicator.visibility)
        // The indicator is drawn into a bitmap; NATIVE graphics mode makes the pixels real.
        val bitmap = Bitmap.createBitmap(indicator.width, indicator.height, Bitmap.Config.ARGB_8888)
        indicator.draw(Canvas(bitmap))
        // Integer slot width. For example, a width of 300 gives slot 100 and samples at x = 50,
        // 150 and 250, the centre of each circle.
        val slot = indicator.width / 3
        val marks = (0 until 3).map { bitmap.getPixel(slot * it + slot / 2, indicator.height / 2) }
        // The done mark is filled white and the running one is filled in the work colour. The
        // third is drawn only as an outline of width radius / 3 around a radius of min(slot,
        // height) / 3, so its centre stays transparent.
        assertEquals(listOf(Color.WHITE, Color.parseColor("#FF4081"), Color.TRANSPARENT), marks)
    }

    @Test
    fun rateDialogComesAtTheThresholdAndSendsFiveStarsToTheStore() {
        prefs.setFinishedCount(1)
        open()
        // A finished count of 1 is below the point where the rate dialog appears.
        assertNull(dialog("RateStarsDialogFragment"))
        prefs.setFinishedCount(2)
        // Pausing and resuming checks the count again; the dialog shows after a delay, which
        // idle(3500) covers.
        controller.pause().resume()
        idle(3500)
        val dialog = dialog("RateStarsDialogFragment")!!
        dialog.findViewById<View>(R.id.btn_primary).performClick()
        // The primary button with no stars shows the not-rated toast and keeps the dialog.
        assertEquals(app.getString(R.string.toast_rate_stars_not_rated), ShadowToast.getTextOfLatestToast())

        idle(3500)
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        dialog.findViewById<View>(R.id.btn_primary).performClick()
        // Five stars open the store page, set never-show and close the dialog.
        assertTrue(nextStartedActivity()!!.dataString!!.startsWith("market://details?id=com.xfanteam.xuanguanzs"))
        assertTrue(prefs.isRateNeverShow)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun sessionEndingInTheBackgroundWithTheRatePromptDueKeepsItsCycle() {
        prefs.setLongBreak(true)
        prefs.setWorkSessionsBeforeLongBreak(2)
        prefs.setWorkTimeDuration(60000L)
        open()
        start(R.id.iv_button_one)
        idle(61000)
        start(R.id.iv_button_one)
        // The activity has saved its state and stopped before the second session ends.
        controller.pause().saveInstanceState(Bundle()).stop()
        idle(61000)

        assertEquals(2L, prefs.finishedCount)
        // The cycle is kept: the end notification still offers the long break.
        assertEquals(listOf(app.getString(R.string.work), app.getString(R.string.long_break), app.getString(R.string.btn_cancel)),
                actions(notification()))
        // A fragment cannot be committed normally after onSaveInstanceState, so the dialog waits
        // until the screen comes back.
        assertNull(dialog("RateStarsDialogFragment"))
        controller.start().resume().postResume()
        idle()
        assertTrue(dialog("RateStarsDialogFragment")!!.isShowing)
    }

    @Test
    fun rateDialogSendsFewerStarsToMailAndCancelPutsItOff() {
        prefs.setFinishedCount(2)
        open()
        idle(3500)
        dialog("RateStarsDialogFragment")!!.cancel()
        idle()
        // Cancelling moves the threshold from 2 to 4 without setting never-show.
        assertEquals(4L, prefs.showRateDialogMaxFinishedCount)
        assertFalse(prefs.isRateNeverShow)

        prefs.setFinishedCount(4)
        controller.pause().resume()
        idle(3500)
        val dialog = dialog("RateStarsDialogFragment")!!
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = 3f
        dialog.findViewById<View>(R.id.btn_primary).performClick()
        val chooser = nextStartedActivity()!!
        // Three stars open a chooser for a mail intent to the feedback address instead of the
        // store.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("feedback@mail.example", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.schemeSpecificPart)
        assertTrue(prefs.isRateNeverShow)
    }

    @Test
    fun storeFallsBackToTheWebPage() {
        prefs.setFinishedCount(2)
        open()
        idle(3500)
        // checkActivities(true) makes startActivity throw when nothing handles the intent, so the
        // store URI fails here.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" +
                "com.xfanteam.xuanguanzs&referrer=utm_source%3D%26utm_medium%3D%26utm_campaign%3D"))
        // Only the web page URL resolves, so the app falls back to it, with empty referrer fields.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        val dialog = dialog("RateStarsDialogFragment")!!
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        dialog.findViewById<View>(R.id.btn_primary).performClick()
        assertEquals(web.dataString, nextStartedActivity()!!.dataString)
    }
}
