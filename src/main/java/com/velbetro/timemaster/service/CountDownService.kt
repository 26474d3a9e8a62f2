/*
 * Runs a foreground countdown for the current work or break session, driven by start, pause,
 * resume and stop intents that the companion's send functions deliver through
 * startForegroundService. onStartCommand moves timerStatus between -1 (never started) and the
 * STATUS_* values, and it builds a fresh CountDownTimer on start and resume. Each tick and each
 * command updates leftSeconds, posts a TimerEvent on EventBus and refreshes the foreground
 * notification. When the countdown finishes, the service marks the session complete, resets the
 * state to Idl and opens MainActivity.
 */
package com.velbetro.timemaster.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AsyncPlayer
import android.media.AudioManager
import android.net.Uri
import android.os.CountDownTimer
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.ads.disableWifi
import app.ads.enableWifi
import app.ads.DebugLog
import app.event.TimerEvent
import app.prefs.AppPreferences
import app.ringtone.RingtoneViewModel
import app.session.DurationCache
import app.session.TimerNotifier
import app.timer.TimerState
import com.crashlytics.android.Crashlytics
import com.xfanteam.xuanguanzs.R
import com.velbetro.timemaster.ui.activity.MainActivity
import org.greenrobot.eventbus.EventBus

class CountDownService : Service() {
    private var countDownTimer: CountDownTimer? = null
    /**
     * DEFAULT_DURATION is 1800000 ms, which is 30 minutes; it is replaced by the cached session
     * duration on every start.
     */
    private var totalMillis = DEFAULT_DURATION.toLong()
    /**
     * Stays -1 until the first start; after that it holds whole seconds, for example 1500000 ms /
     * 1000 = 1500.
     */
    private var leftSeconds: Long = -1
    private lateinit var mCountDownNotificationController: TimerNotifier
    private var timerStatus = -1

    /**
     * Created on first use, so a service that never ticks in work mode never makes the player.
     */
    private val mAsyncPlayer: AsyncPlayer by lazy {
        AsyncPlayer("Ticking")
    }

    /**
     * The service is only started, never bound, so it returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        mCountDownNotificationController = TimerNotifier()
        mCountDownNotificationController.createChannels(this)

        // The created view model is not used further
        ViewModelProvider.AndroidViewModelFactory
                .getInstance(this.application)
                .create(RingtoneViewModel::class.java)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The status is saved before the command runs so the check below can tell whether the
        // command changed anything.
        val startStatus = timerStatus
        when {
            ACTION_START == intent?.action -> {
                // A second start while running or resumed is ignored so two timers never tick at
                // once; a start after pause is allowed and replaces the timer.
                if (timerStatus != STATUS_RUNNING && timerStatus != STATUS_RESUME) {
                    DurationCache.currentState = AppPreferences.getInstance(this).currentState
                    timerStatus = STATUS_RUNNING
                    totalMillis = DurationCache.getCurrentDuration(this)
                    leftSeconds = totalMillis / 1000
                    countDownTimer = createTimer(totalMillis)
                    countDownTimer?.start()
                    showNotification(leftSeconds, timerStatus)
                }
            }
            ACTION_STOP == intent?.action -> {
                if (timerStatus != -1) { //we don't process unstarted status
                    timerStatus = STATUS_STOP
                    countDownTimer?.cancel()
                    resetTimer()
                    stopForeground(true)
                }
            }
            ACTION_PAUSE == intent?.action -> {
                // Every status other than pause is accepted here, including -1. Cancelling keeps
                // leftSeconds at the last tick's value, so resume can continue from it.
                if (timerStatus != STATUS_PAUSE) {
                    timerStatus = STATUS_PAUSE
                    countDownTimer?.cancel()
                    showNotification(leftSeconds, timerStatus)
                }
            }
            ACTION_RESUME == intent?.action -> {
                // Only a paused countdown resumes. For example, if leftSeconds is 1499, the new
                // timer runs for 1499000 ms.
                if (timerStatus == STATUS_PAUSE) {
                    timerStatus = STATUS_RESUME
                    countDownTimer?.cancel()
                    // Continue from the remaining seconds
                    countDownTimer = createTimer(1000 * leftSeconds)
                    countDownTimer?.start()
                    showNotification(leftSeconds, timerStatus)
                }
            }
            else -> {
                // START_STICKY restarts also arrive here, because the system passes a null intent;
                // the status is still -1 then, so the check below posts and removes the
                // notification.
                DebugLog.logError("Unknown action: " + intent?.action)
            }
        }
        // Every command comes through startForegroundService, which needs startForeground even when
        // it starts nothing; a service with no countdown then leaves the foreground at once.
        if (timerStatus == startStatus && (timerStatus == -1 || timerStatus == STATUS_STOP)) {
            showNotification(leftSeconds, timerStatus)
            stopForeground(true)
        }
        // Observers get one event per command. On stop this follows the event already posted by
        // resetTimer, with the same Idl state and 0 seconds.
        EventBus.getDefault().post(TimerEvent(timerStatus, DurationCache.currentState, leftSeconds))
        return START_STICKY
    }

    /**
     * Called by both stop and finish. leftSeconds is set to 0, not -1, so later events report 0
     * seconds.
     */
    private fun resetTimer() {
        DurationCache.currentState = TimerState.Idl
        leftSeconds = 0
        EventBus.getDefault().post(TimerEvent(timerStatus, DurationCache.currentState, leftSeconds))
    }

    private fun showNotification(leftSeconds: Long, timerMessage: Int, playSound: Boolean = false) {
        val notification = mCountDownNotificationController.buildTickNotification(this,
                DurationCache.currentState, timerMessage, leftSeconds, playSound)
        // The same NOTIFICATION_ID is reused each time, so every call replaces the single
        // foreground notification instead of adding a new one.
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun createTimer(millSec: Long): CountDownTimer {
        // The tick interval is 1000 ms, so leftSeconds drops by about one per tick; for example,
        // 1499700 ms left gives 1499.
        return object : CountDownTimer(millSec, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                leftSeconds = millisUntilFinished / 1000
                DebugLog.logDebug("mLeftSeconds: $leftSeconds")
                EventBus.getDefault().post(TimerEvent(timerStatus, DurationCache.currentState, leftSeconds))
                showNotification(leftSeconds, timerStatus)
                // The ticking sound plays only when its preference is on and the session is Work.
                // Any failure is logged and swallowed, so the countdown keeps going.
                if (AppPreferences.getInstance(this@CountDownService).isTicking
                        && DurationCache.currentState == TimerState.Work) {
                    try {
                        mAsyncPlayer.play(this@CountDownService, Uri.parse("android.resource://" + packageName + "/" + R.raw.ticking),
                                false, AudioManager.STREAM_MUSIC)
                    } catch (ex: Exception) {
                        DebugLog.logError("Failed to play ticking")
                        Crashlytics.logException(ex)
                    }

                }
            }

            override fun onFinish() {
                DebugLog.logDebug("Count down finish")
                timerStatus = STATUS_COMPLETE
                EventBus.getDefault().post(TimerEvent(timerStatus, DurationCache.currentState, leftSeconds))
                // Sound is requested only on completion and only if the notification-sound
                // preference is set; every other notification passes false.
                showNotification(0, timerStatus, AppPreferences.getInstance(this@CountDownService).isNotificationSound)
                resetTimer()

                val intent = Intent(this@CountDownService, MainActivity::class.java)
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context, not from an activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }
    }

    companion object ServiceLauncher {
        private const val DEFAULT_DURATION = 1800000

        // Timer status
        const val STATUS_RUNNING = 1
        const val STATUS_PAUSE = 2
        const val STATUS_RESUME = 3
        const val STATUS_STOP = 4
        const val STATUS_COMPLETE = 5

        // Service action
        private const val ACTION_START = "start"
        private const val ACTION_PAUSE = "pause"
        private const val ACTION_RESUME = "resume"
        private const val ACTION_STOP = "stop"
        private const val NOTIFICATION_ID = 1

        /**
         * Pause and stop turn Wi-Fi back on, and start and resume turn it off, but only when the
         * preference to disable Wi-Fi during work is set. The Wi-Fi change happens before the
         * intent is sent.
         */
        fun sendPause(context: Context) {
            if (AppPreferences.getInstance(context).isDisableWifiDuringWorkSession) {
                enableWifi(context)
            }
            val intent = Intent(context, CountDownService::class.java)
            intent.action = ACTION_PAUSE
            // Every command goes through startForegroundService, which is why onStartCommand must
            // call startForeground even for a command that starts nothing.
            ContextCompat.startForegroundService(context, intent)
        }

        fun sendResume(context: Context) {
            if (AppPreferences.getInstance(context).isDisableWifiDuringWorkSession) {
                disableWifi(context)
            }
            val intent = Intent(context, CountDownService::class.java)
            intent.action = ACTION_RESUME
            ContextCompat.startForegroundService(context, intent)
        }

        fun sendStart(context: Context) {
            if (AppPreferences.getInstance(context).isDisableWifiDuringWorkSession) {
                disableWifi(context)
            }
            val intent = Intent(context, CountDownService::class.java)
            intent.action = ACTION_START
            ContextCompat.startForegroundService(context, intent)
        }

        fun sendStop(context: Context) {
            if (AppPreferences.getInstance(context).isDisableWifiDuringWorkSession) {
                enableWifi(context)
            }
            val countDownIntent = Intent(context, CountDownService::class.java)
            countDownIntent.action = ACTION_STOP
            ContextCompat.startForegroundService(context, countDownIntent)
        }
    }
}
