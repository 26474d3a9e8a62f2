/*
 * Main timer screen: it turns button taps and incoming intent actions into commands for
 * CountDownService or into a change of timer state. It redraws the circle timer, the buttons and
 * the work-session indicator from the TimerEvent objects the service posts over EventBus. The
 * cycle count in DurationCache is the shared state. Finished work sessions raise it when long
 * breaks are enabled, and stopping, cancelling, starting a long break or starting work after a
 * full cycle set it back to zero. Views are bound in onCreate before the EventBus registration,
 * because the event handler writes to them, and each finished session raises a stored count that
 * gates the rate dialog.
 */
package com.velbetro.timemaster.ui.activity

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.velbetro.timemaster.service.CountDownService
import com.velbetro.timemaster.ui.dialog.IgnoreBatteryOptimizationDialog
import com.velbetro.timemaster.ui.dialog.RateUsFeedbackDialog
import com.velbetro.timemaster.ui.view.CircleTimeTextView
import com.velbetro.timemaster.ui.view.CountDownButtons
import com.velbetro.timemaster.ui.view.WorkSessionIndicatorView
import com.xfanteam.xuanguanzs.R
import app.ads.loadSafely
import app.event.TimerEvent
import app.prefs.AppPreferences
import app.session.DurationCache
import app.timer.TimerState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * This app uses [CountDownService] to count-down time and updates UI.
 */
class MainActivity : BaseActivity() {

    private var isWorkRunning = false // flag for show work session indicator properly.
    private var hasInitializedTimer = false

    private lateinit var circleTimeTextView: CircleTimeTextView
    private lateinit var countDownButtons: CountDownButtons
    private lateinit var workSessionIndicatorView: WorkSessionIndicatorView
    private lateinit var adView: AdView

    /**
     * Back sends the whole task to the background instead of finishing, so this activity and its
     * EventBus subscription stay alive while the timer runs.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    /**
     * isActivityAlive is process-wide: once any instance is destroyed it stays false for every
     * later instance in the same process, because nothing here sets it back to true.
     */
    companion object {
        /* flag for EventBus update after killed */
        private var isActivityAlive = true

        /**
         * Opens this screen from any context, as SplashActivity does.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }

    /**
     * Runs for every TimerEvent posted on the default EventBus between registration in onCreate
     * and unregistration in onDestroy. The steps are ordered: progress first, then completion
     * bookkeeping, then the buttons, and the indicator last, so it shows the cycle count as
     * changed above.
     */
    @Subscribe
    fun onCountDownEvent(countDownEvent: TimerEvent) {
        // Only in an instance created after an earlier one was destroyed does the first event set
        // the text lowered, when the service reports it is running, so the text matches a
        // countdown already in progress.
        if (!isActivityAlive && !hasInitializedTimer) {
            circleTimeTextView.setTextLowered(countDownEvent.status == CountDownService.STATUS_RUNNING)
            hasInitializedTimer = true
        }
        if (countDownEvent.mode === TimerState.Idl) {
            circleTimeTextView.reset()
        } else {
            // updateProgress receives both the seconds left and the full duration of the event's
            // mode, for example 300 left of 1500.
            val totalTime = DurationCache.getDurationForState(this, countDownEvent.mode)
            updateIndicator(countDownEvent)
            circleTimeTextView.updateProgress(countDownEvent.leftSeconds, totalTime)
        }
        // Status 5 is the finished state: it bumps the finished count, which can trigger the rate
        // dialog once the threshold is reached. The service's reset after it repeats status 5 as Idl.
        // While the state is saved the dialog waits for onPostResume.
        if (countDownEvent.status == CountDownService.STATUS_COMPLETE && countDownEvent.mode !== TimerState.Idl) {
            val finishedCount = AppPreferences.getInstance(this).finishedCount
            AppPreferences.getInstance(this).setFinishedCount(finishedCount + 1)
            if (!supportFragmentManager.isStateSaved) showRateStarsDialog()
        }
        if (countDownEvent.status == CountDownService.STATUS_COMPLETE) {
            // A completed work session adds one to the cycle only when long breaks are enabled,
            // and it clears the running mark on the indicator. With four sessions before a long
            // break, the fourth finished work session takes the count from 3 to 4.
            if(countDownEvent.mode === TimerState.Work){
                if(AppPreferences.getInstance(this).isLongBreak){
                    DurationCache.cycleCount++
                }
                isWorkRunning = false
                workSessionIndicatorView.setWorkSessionRunning(isWorkRunning)
            }
        }
        // Both a finish and a stop drop the cached durations and move the time text back to its
        // resting place.
        if (countDownEvent.status == CountDownService.STATUS_COMPLETE || countDownEvent.status == CountDownService.STATUS_STOP) {
            // clear duration cache
            DurationCache.clearCache()
            // reset text position
            circleTimeTextView.restoreTextPosition()
        }
        countDownButtons.setCurrentState(countDownEvent.status)
        // A stop ends the cycle, so the count restarts at zero; this runs before the indicator
        // update below so the indicator shows the reset.
        if(countDownEvent.status == CountDownService.STATUS_STOP){
            DurationCache.cycleCount = 0
        }
        workSessionIndicatorView.updateSessions(DurationCache.cycleCount, AppPreferences.getInstance(this).workSessionsBeforeLongBreak)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Each creation counts as one launch in preferences.
        AppPreferences.getInstance(this).setLaunchTimes(AppPreferences.getInstance(this).launchTimes + 1)
        initViews()
        loadAd()
        // Registration comes after initViews because the event handler writes to the lateinit
        // views.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // Unregistering first stops further events reaching this instance; the flag then marks
        // every later instance as following a destroyed one.
        EventBus.getDefault().unregister(this)
        isActivityAlive = false
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntentAction(intent)
    }

    override fun onPause() {
        // The keep-screen-on flag is held only while the activity is in the foreground and the
        // preference is on; onResume adds it back.
        if (AppPreferences.getInstance(this).isShouldKeepScreenOn) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        super.onPause()
    }

    override fun onPostResume() {
        // Every resume retries the rate dialog, which covers a finish event that arrived while the
        // state was saved; the tag check inside keeps copies from stacking.
        super.onPostResume()
        showRateStarsDialog()
    }

    override fun onResume() {
        super.onResume()
        if (AppPreferences.getInstance(this).isShouldKeepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onStart() {
        super.onStart()

        // The indicator appears only with long breaks enabled; when shown it is refreshed, because
        // the cycle count and the setting can change while this screen is stopped, for example
        // after a visit to the settings screen.
        workSessionIndicatorView.visibility = if(AppPreferences.getInstance(this).isLongBreak){
            workSessionIndicatorView.setWorkSessionRunning(isWorkRunning)
            workSessionIndicatorView.updateSessions(DurationCache.cycleCount, AppPreferences.getInstance(this).workSessionsBeforeLongBreak)
            View.VISIBLE
        }else{
            View.GONE
        }

        // The battery dialog check runs on every start; its own conditions keep it from showing
        // twice.
        checkBatteryOptimization()
    }

    private fun showRateStarsDialog() {
        // The dialog opens once the finished count reaches the stored threshold and the user has
        // not opted out; with a threshold of 3, the third completion brings the count to 3 and
        // opens it.
        if (AppPreferences.getInstance(this).finishedCount >= AppPreferences.getInstance(this).showRateDialogMaxFinishedCount &&
                !AppPreferences.getInstance(this).isRateNeverShow) {
            // should show rate dialog
            if (supportFragmentManager.findFragmentByTag("RateStarsDialogFragment") == null) {
                val rateDialogFragment: DialogFragment = RateUsFeedbackDialog.newInstance()
                rateDialogFragment.show(supportFragmentManager, "RateStarsDialogFragment")
            }
        }
    }

    private fun showStopAlertDialog() {
        // A stop must be confirmed in a dialog, and only its positive button calls resetCountDown;
        // the tag check keeps repeated taps from stacking dialogs.
        if (supportFragmentManager.findFragmentByTag("StopAlertDialogFragment") == null) {
            val stopAlertDialog: DialogFragment = StopAlertDialogFragment.newInstance()
            stopAlertDialog.show(supportFragmentManager, "StopAlertDialogFragment")
        }
    }

    /**
     * Public so StopAlertDialogFragment can call it through its host activity. It zeroes the
     * cycle, tells the service to stop and clears the running mark at once, without waiting for
     * the service's stop event.
     */
    fun resetCountDown(){
        DurationCache.cycleCount = 0
        CountDownService.sendStop(this)
        isWorkRunning = false
        workSessionIndicatorView.setWorkSessionRunning(isWorkRunning)
        workSessionIndicatorView.updateSessions(DurationCache.cycleCount, AppPreferences.getInstance(this).workSessionsBeforeLongBreak)
    }

    private fun setTimerState(timerState: TimerState){
        // control work session indicator running status
        isWorkRunning = (timerState == TimerState.Work)

        // check if necessary to reset the indicator
        if(AppPreferences.getInstance(this).isLongBreak &&
            timerState == TimerState.Work &&
            DurationCache.cycleCount >= AppPreferences.getInstance(this).workSessionsBeforeLongBreak){
            // With four sessions before a long break and a count of 4, starting work begins a
            // fresh cycle at 0; a count of 3 is kept.
            DurationCache.cycleCount = 0
        }

        // set current timer type
        AppPreferences.getInstance(this).setCurrentState(timerState)

        // a long break starts a new cycle
        if(timerState == TimerState.LongBreak){
            DurationCache.cycleCount = 0
        }

        // Runs after setCurrentState, so the new state is already stored when resetCircleTimer
        // reads the current duration.
        resetCircleTimer()

        workSessionIndicatorView.setWorkSessionRunning(isWorkRunning)
        workSessionIndicatorView.updateSessions(DurationCache.cycleCount, AppPreferences.getInstance(this).workSessionsBeforeLongBreak)
    }

    private fun resetCircleTimer(){
        val totalTime = DurationCache.getCurrentDuration(this)
        circleTimeTextView.setTotalTime(totalTime)
        circleTimeTextView.startCountdown()
    }

    /**
     * Maps actions of intents delivered to an existing instance onto the same handlers the
     * on-screen buttons use; a null intent or any other action does nothing. Only onNewIntent
     * calls this, so the intent that creates the activity is not read here.
     */
    private fun handleIntentAction(intent: Intent?) {
        when (intent?.action) {
            "start" -> circleTimeTextView.startCountdown()
            "pause" -> CountDownService.sendPause(this)
            "resume" -> CountDownService.sendResume(this)
            "cancel" -> resetCountDown()
            "stop" -> showStopAlertDialog()
            "work" -> setTimerState(TimerState.Work)
            "long_break" -> setTimerState(TimerState.LongBreak)
            "break" -> setTimerState(TimerState.Break)
        }
    }

    private fun checkBatteryOptimization() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // The short-circuit order keeps isIgnoringBatteryOptimizations, which exists from API 23,
        // from being called on older devices. The dialog also needs no opt-out, no existing
        // exemption and no copy already showing.
        if (!AppPreferences.getInstance(this).isNeverShowIgnoringBatteryOptimization
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && !powerManager.isIgnoringBatteryOptimizations(packageName)
            && supportFragmentManager.findFragmentByTag("IgnoreBatteryOptimizationDialogFragment") == null
        ) {
            val dialogFragment: DialogFragment = IgnoreBatteryOptimizationDialog.newInstance()
            dialogFragment.show(
                supportFragmentManager,
                "IgnoreBatteryOptimizationDialogFragment"
            )
        }
    }

    private fun initViews() {
        adView = findViewById(R.id.ad_view)
        circleTimeTextView = findViewById(R.id.fan_circle_text_view)
        val totalTime = DurationCache.getCurrentDuration(this)
        circleTimeTextView.setTotalTime(totalTime)
        // A tap on the circle is what asks the service to start counting.
        circleTimeTextView.setFanCircleTextViewListener {
            CountDownService.sendStart(this)
        }
        countDownButtons = findViewById(R.id.count_buttons_view)
        // The buttons get an initial state before the first service event arrives.
        countDownButtons.setCurrentState(-1)
        // Pause, resume and stop go to the service or to the stop dialog, while the three start
        // buttons only change the timer state through setTimerState.
        countDownButtons.setCountButtonsListener(object : CountDownButtons.CountDownListener {
            override fun onResume() {
                CountDownService.sendResume(this@MainActivity)
            }

            override fun onStartWork() {
                setTimerState(TimerState.Work)
            }

            override fun onStartLongBreak() {
                setTimerState(TimerState.LongBreak)
            }

            override fun onStartBreak() {
                setTimerState(TimerState.Break)
            }

            override fun onPause() {
                CountDownService.sendPause(this@MainActivity)
            }

            override fun onStop() {
                showStopAlertDialog()
            }
        })
        findViewById<ImageView>(R.id.bt_setting).setOnClickListener {
            val intent = Intent(this@MainActivity, SettingActivity::class.java)
            startActivity(intent)
        }
        // Bound last; onStart and the event handler use it, and both run only after onCreate has
        // finished.
        workSessionIndicatorView = findViewById(R.id.work_session_indicator)
    }

    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        adView.loadSafely(adRequest)
    }

    private fun updateIndicator(timerEvent: TimerEvent) {
        // Work gets the work indicator; both kinds of break and Idl get the break indicator.
        when (timerEvent.mode) {
            TimerState.Work -> {
                circleTimeTextView.setIndicator(CircleTimeTextView.IndicatorType.Work)
            }
            TimerState.Break, TimerState.LongBreak -> {
                circleTimeTextView.setIndicator(CircleTimeTextView.IndicatorType.Break)
            }
            TimerState.Idl -> {
                circleTimeTextView.setIndicator(CircleTimeTextView.IndicatorType.Break)
            }
        }
    }

    /**
     * A nested class rather than an inner one, so the fragment manager can recreate it through the
     * no-argument constructor.
     */
    class StopAlertDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = this.context!!
            val builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.dialog_msg_stop_count_down)
            builder.setPositiveButton(R.string.btn_confirm) { dialog, _ ->
                val activity = this.activity
                // The reset runs only when the host is MainActivity; otherwise the button just
                // dismisses.
                if (activity is MainActivity) {
                    activity.resetCountDown()
                }
                dialog.dismiss()
            }
            builder.setNegativeButton(R.string.btn_cancel, StopAlertCancelListener)
            return builder.create()
        }

        /**
         * One shared listener object that only dismisses the dialog and holds no reference to a
         * fragment or activity.
         */
        private object StopAlertCancelListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        }

        companion object {
            fun newInstance(): StopAlertDialogFragment {
                return StopAlertDialogFragment()
            }
        }
    }
}
