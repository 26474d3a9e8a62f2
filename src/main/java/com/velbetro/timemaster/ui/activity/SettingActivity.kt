/*
 * Builds the timer's settings screen. Each row reads its current value from AppPreferences when
 * the screen is created, and each change the user makes is written back to AppPreferences and
 * logged as an analytics event. Duration and session-count rows open picker dialogs, whose
 * selections return through the listener callbacks this activity implements. Switch rows all
 * report through one shared switchListener. DurationCache.cycleCount guards two changes: each goes
 * through a nested warning dialog, which resets the count to 0 before applying the change.
 * Ringtone rows require the storage read permission, and onStart refreshes their labels each time
 * the screen is shown again.
 */
package com.velbetro.timemaster.ui.activity

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.ads.AnalyticsHolder
import app.ads.loadSafely
import app.ads.PackageChecker
import app.prefs.AppPreferences
import app.session.DurationCache
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.velbetro.timemaster.ui.dialog.SetBreakTimeDurationDialog
import com.velbetro.timemaster.ui.dialog.SetLongBreakTimeDurationDialog
import com.velbetro.timemaster.ui.dialog.SetWorkSessionsDialog
import com.velbetro.timemaster.ui.dialog.SetWorkTimeDurationDialog
import com.velbetro.timemaster.ui.view.TextSwitch
import com.velbetro.timemaster.ui.view.TextValue
import com.xfanteam.xuanguanzs.R

/**
 * Receives the value callbacks of the four picker dialogs and acts as click listener for every
 * TextValue row. All row fields are lateinit and are only valid after initViews has run in
 * onCreate.
 */
class SettingActivity : BaseActivity(),
        View.OnClickListener,
        SetWorkTimeDurationDialog.SetWorkTimeDurationListener,
        SetBreakTimeDurationDialog.SetBreakTimeDurationListener,
        SetLongBreakTimeDurationDialog.SetLongBreakTimeDurationListener,
        SetWorkSessionsDialog.SetWorkSessionsListener {

    /**
     * Rows held here are read again after setup: duration and session rows get new value text from
     * the selection callbacks, ringtone rows are refreshed in onStart, and the long-break switch
     * is reset by disableLongBreak.
     */
    private lateinit var mWorkTimeDuration: TextValue
    private lateinit var mBreakTimeDuration: TextValue
    private lateinit var mLongBreakTimeDuration: TextValue
    private lateinit var mWorkDoneRingtone: TextValue
    private lateinit var mBreakDoneRingtone: TextValue
    private lateinit var mWorkSessionsBeforeLongBreak: TextValue
    private lateinit var mAdView: AdView
    private lateinit var mDisableWifi: TextSwitch
    private lateinit var mLongBreak: TextSwitch

    /**
     * Single listener shared by all five TextSwitch rows, told apart by view id. A new switch
     * needs both a branch here and a setOnCheckedChangeListener(switchListener) call in
     * initPreferenceViews.
     */
    private val switchListener: TextSwitch.OnSwitchChangeListener =
            object : TextSwitch.OnSwitchChangeListener {

            // Runs after a switch has changed: the new state is stored first, then an enabled or
            // disabled analytics event named for that switch is logged. Ids not listed here are
            // ignored.
            override fun onSwitchChanged(textSwitch: TextSwitch, checked: Boolean) {
                when (textSwitch.id) {
                    R.id.ts_sound -> {
                        AppPreferences.getInstance(textSwitch.context).setNotificationSound(
                                checked)
                        if (checked) {
                            AnalyticsHolder.getAnalytics().logEvent(
                                    "f_notification_sound_enabled", null)
                        } else {
                            AnalyticsHolder.getAnalytics().logEvent(
                                    "f_notification_sound_disabled", null)
                        }
                    }
                    R.id.ts_disable_wifi -> {
                        AppPreferences.getInstance(textSwitch.context).setDisableWifiDuringWorkSession(
                                checked)
                        if (checked) {
                            AnalyticsHolder.getAnalytics().logEvent(
                                    "disable_wifi_enabled", null)
                        } else {
                            AnalyticsHolder.getAnalytics().logEvent(
                                    "disable_wifi_disabled", null)
                        }
                    }
                    R.id.ts_long_break -> {
                        AppPreferences.getInstance(textSwitch.context).setLongBreak(
                                checked)
                        // Only the long-break switch also affects other rows: setLongBreakChecked
                        // shows or hides the long-break duration and session-count rows to match
                        // the new state.
                        setLongBreakChecked(checked)
                        if (checked) {
                            AnalyticsHolder.getAnalytics().logEvent(
                                    "f_long_break_enabled", null)
                        } else {
                            AnalyticsHolder.getAnalytics().logEvent(
                                    "f_long_break_disabled", null)
                        }
                    }
                    R.id.ts_keep_screen_on -> {
                        AppPreferences.getInstance(textSwitch.context).setShouldKeepScreenOn(
                                checked)
                        if (checked) {
                            AnalyticsHolder.getAnalytics().logEvent(
                                    "f_keep_screen_on_enabled", null)
                        } else {
                            AnalyticsHolder.getAnalytics().logEvent(
                                    "f_keep_screen_on_disabled", null)
                        }
                    }
                    R.id.ts_enable_ticking -> {
                        AppPreferences.getInstance(textSwitch.context).setTicking(checked)
                        if (checked) {
                            AnalyticsHolder.getAnalytics().logEvent(
                                    "ticking_enabled", null)
                        } else {
                            AnalyticsHolder.getAnalytics().logEvent(
                                    "ticking_disabled", null)
                        }
                    }
                }
            }

            // Lets the activity veto a switch change before it happens. Returning false keeps the
            // current state, and any other request falls through to the interface's default
            // answer.
            override fun onSwitchRequest(textSwitch: TextSwitch, checked: Boolean): Boolean {
                // a running cycle needs a confirmation before the long break switch changes
                if (textSwitch.id == R.id.ts_long_break
                        && checked
                        && DurationCache.cycleCount > 0) {
                    // With checked true and cycleCount above 0 (for example 2), the change is held
                    // back and DisableLongBreakWarningDialog decides. Its confirm button calls
                    // disableLongBreak, which sets the switch itself.
                    val dialog: DialogFragment = DisableLongBreakWarningDialog()
                    dialog.show(supportFragmentManager,
                            "DisableLongBreakWarningDialogFragment")
                    return false
                }
                return super.onSwitchRequest(textSwitch, checked)
            }
        }

    /**
     * Shows the stored ringtone names, falling back to the str_default text when a name is null.
     * It is called during setup and again from onStart, so a name picked in
     * ChooseNotificationRingtoneActivity appears when the user returns.
     */
    private fun updateRingtoneTexts() {
        mWorkDoneRingtone
                .valueText = (AppPreferences.getInstance(this).workDoneNotificationRingtoneName
                        ?: getString(R.string.str_default))
        mBreakDoneRingtone
                .valueText = (AppPreferences.getInstance(this).breakDoneNotificationRingtoneName
                        ?: getString(R.string.str_default))
    }

    /**
     * Binds every settings row to its view and seeds it from AppPreferences. It must run after
     * setContentView, and the fields it assigns are the ones the later callbacks depend on.
     */
    private fun initPreferenceViews() {
        var textSwitch: TextSwitch

        // 1. duration preferences
        mWorkTimeDuration = findViewById(R.id.tvt_work_time_duration)
        mWorkTimeDuration.titleText = getString(R.string.item_title_work_duration)
        // Durations are stored in milliseconds and shown as whole minutes through formatDuration.
        mWorkTimeDuration.valueText = (
                formatDuration(AppPreferences.getInstance(this).workTimeDuration))
        mWorkTimeDuration.setOnClickListener(this)

        mBreakTimeDuration = findViewById(R.id.tvt_break_time_duration)
        mBreakTimeDuration.titleText = getString(R.string.item_title_break_duration)
        mBreakTimeDuration.valueText = (
                formatDuration(AppPreferences.getInstance(this).breakTimeDuration))
        mBreakTimeDuration.setOnClickListener(this)

        // 2.1 long break preference
        val longBreak = AppPreferences.getInstance(this).isLongBreak
        mLongBreak = findViewById(R.id.ts_long_break)
        mLongBreak.title.text = getString(R.string.item_title_long_break)
        mLongBreak.setSwitchChecked(longBreak)
        // The listener is attached after the stored state is applied, so the initial
        // setSwitchChecked call happens before switchListener is registered on this row.
        mLongBreak.setOnCheckedChangeListener(switchListener)

        mLongBreakTimeDuration = findViewById(R.id.tvt_long_break_duration)
        mLongBreakTimeDuration.titleText = getString(R.string.item_title_long_break_duration)
        mLongBreakTimeDuration
                .valueText = formatDuration(AppPreferences.getInstance(this).longBreakDuration)
        mLongBreakTimeDuration.setOnClickListener(this)

        mWorkSessionsBeforeLongBreak = findViewById(R.id.tvt_work_sessions_before_long_break)
        mWorkSessionsBeforeLongBreak
                .titleText = getString(R.string.item_title_work_sessions_before_long_break)
        mWorkSessionsBeforeLongBreak.valueText = (AppPreferences.getInstance(this)
                .workSessionsBeforeLongBreak.toString())
        mWorkSessionsBeforeLongBreak.setOnClickListener(this)

        // Called only after both long-break rows are assigned; calling it earlier would touch
        // uninitialized lateinit fields and throw.
        setLongBreakChecked(longBreak)

        // 2.2 notification ringtone preference
        mWorkDoneRingtone = findViewById(R.id.tvt_work_done_ringtone)
        mWorkDoneRingtone.titleText = getString(R.string.item_title_work_done_ringtone)
        mWorkDoneRingtone.setOnClickListener(this)

        mBreakDoneRingtone = findViewById(R.id.tvt_break_done_ringtone)
        mBreakDoneRingtone.titleText = getString(R.string.item_title_break_done_ringtone)
        mBreakDoneRingtone.setOnClickListener(this)

        updateRingtoneTexts()

        // 3. about
        val aboutEntry = findViewById<TextValue>(R.id.tvt_about)
        aboutEntry.titleText = getString(R.string.item_title_about)
        // The arrow image marks rows that open another screen instead of showing a value.
        aboutEntry.rightImage = R.drawable.ic_vector_right_arrow_indicator
        aboutEntry.setOnClickListener(this)

        // 4. other
        // 4.1 keep screen on
        textSwitch = findViewById(R.id.ts_keep_screen_on)
        textSwitch.title.text = getString(R.string.item_title_keep_screen_on)
        textSwitch.setSwitchChecked(AppPreferences.getInstance(this).isShouldKeepScreenOn)
        textSwitch.setOnCheckedChangeListener(switchListener)
        // 4.2 sound
        textSwitch = findViewById(R.id.ts_sound)
        textSwitch.title.text = getString(R.string.item_title_sound)
        textSwitch.setSwitchChecked(AppPreferences.getInstance(this).isNotificationSound)
        textSwitch.setOnCheckedChangeListener(switchListener)
        // 4.3 ticking
        textSwitch = findViewById(R.id.ts_enable_ticking)
        textSwitch.title.text = getString(R.string.item_title_ticking)
        textSwitch.setSwitchChecked(AppPreferences.getInstance(this).isTicking)
        textSwitch.setOnCheckedChangeListener(switchListener)
        // 4.4 disable wifi
        mDisableWifi = findViewById(R.id.ts_disable_wifi)
        mDisableWifi.title.text = getString(R.string.item_title_disable_wifi)
        mDisableWifi.setSwitchChecked(AppPreferences.getInstance(this)
                .isDisableWifiDuringWorkSession)
        mDisableWifi.setOnCheckedChangeListener(switchListener)
        // 4.5 how to use
        val howToUse = findViewById<TextValue>(R.id.tvt_how_to_us)
        howToUse.titleText = getString(R.string.title_how_to_use)
        howToUse.rightImage = R.drawable.ic_vector_right_arrow_indicator
        howToUse.setOnClickListener(this)

        // This row is looked up even when it ends up hidden, because both branches below set its
        // visibility.
        val redPacketEntry = findViewById<TextValue>(R.id.tvt_collar_red_packet)

        // the red packet entry is only shown when Alipay is installed
        if (PackageChecker.isInstalled(this, "com.eg.android.AlipayGphone")) {
            // The title and click listener are set only in this branch, so onClick can reach the
            // tvt_collar_red_packet branch only when PackageChecker reports the named package as
            // installed; otherwise the row is removed from layout with GONE.
            redPacketEntry.titleText = getString(R.string.red_packet)
            redPacketEntry.rightImage = R.drawable.ic_vector_right_arrow_indicator
            redPacketEntry.setOnClickListener(this)
            redPacketEntry.setVisibility(View.VISIBLE)
        } else {
            redPacketEntry.setVisibility(View.GONE)
        }
    }

    /**
     * setSupportActionBar has to come before the supportActionBar calls, since those read the bar
     * it installs. The null-checked calls skip the up-button setup if no bar is present.
     */
    private fun setupToolbar() {
        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.title_setting)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        this.setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

    }

    /**
     * All view lookups happen here. loadAd in onCreate relies on this method having assigned
     * mAdView first.
     */
    private fun initViews() {
        setupToolbar()
        initPreferenceViews()
        mAdView = findViewById(R.id.ad_view)
    }

    /**
     * Builds a default AdRequest with no extra settings and passes it to the loadSafely extension
     * on the banner view.
     */
    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        mAdView.loadSafely(adRequest)
    }

    /**
     * The picked count is compared with cycleCount. With cycleCount 3, picking 3 or fewer opens
     * WorkSessionLostWarningDialog and saves nothing yet; picking 4 is saved and logged at once.
     */
    override fun onWorkSessionsSelected(value: Int) {
        if (value <= DurationCache.cycleCount) {
            val warningDialog: DialogFragment = WorkSessionLostWarningDialog
                    .newInstance(value)
            warningDialog.show(supportFragmentManager,
                    "WorkSessionLostWarningDialogFragment")
            return
        }

        setWorkSessionsBeforeLongBreak(value)
        AnalyticsHolder.getAnalytics().logEvent("c_change_w_s_before_l_b",
                null)
    }

    /**
     * value is in minutes. Multiplying by the Long 60000L widens the product to Long, so 15
     * becomes 900000 ms, which is stored and shown back as 15 followed by the minute unit.
     */
    override fun onLongBreakDurationSelected(value: Int) {
        val duration = value * 60000L
        mLongBreakTimeDuration.valueText = formatDuration(duration)
        AppPreferences.getInstance(this).setLongBreakDuration(duration)

        AnalyticsHolder.getAnalytics().logEvent("c_change_long_break_duration",
                null)
    }

    /**
     * Same minute-to-millisecond conversion as the long break: 5 becomes 300000 ms, and the row
     * text is updated before the value is stored.
     */
    override fun onBreakDurationSelected(value: Int) {
        val duration = value * 60000L
        mBreakTimeDuration.valueText = formatDuration(duration)
        AppPreferences.getInstance(this).setBreakTimeDuration(duration)

        AnalyticsHolder.getAnalytics().logEvent("c_change_break_duration", null)
    }

    /**
     * Same conversion for the work duration: 25 becomes 1500000 ms. No check against cycleCount is
     * made here.
     */
    override fun onWorkDurationSelected(value: Int) {
        val duration = value * 60000L
        mWorkTimeDuration.valueText = formatDuration(duration)
        AppPreferences.getInstance(this).setWorkTimeDuration(duration)

        AnalyticsHolder.getAnalytics().logEvent("c_change_work_duration", null)
    }

    /**
     * Dispatches by view id. A null view gives a null id, which matches no branch, so nothing
     * happens.
     */
    override fun onClick(view: View?) {
        val resId = view?.id
        when {
            resId == R.id.tvt_work_time_duration -> {
                val dialog: DialogFragment = SetWorkTimeDurationDialog()
                dialog.show(supportFragmentManager,
                        "SetWorkTimeDurationDialogFragment")
            }

            resId == R.id.tvt_break_time_duration -> {
                val dialog: DialogFragment = SetBreakTimeDurationDialog()
                dialog.show(supportFragmentManager,
                        "SetBreakTimeDurationDialogFragment")
            }

            resId == R.id.tvt_long_break_duration -> {
                val dialog: DialogFragment = SetLongBreakTimeDurationDialog()
                dialog.show(supportFragmentManager,
                        "SetLongBreakTimeDurationDialogFragment")
            }

            resId == R.id.tvt_work_sessions_before_long_break -> {
                val dialog: DialogFragment = SetWorkSessionsDialog()
                dialog.show(supportFragmentManager,
                        "SetWorkSessionsBeforeLongBreakDialogFragment")
            }

            resId == R.id.tvt_about -> {
                val intent = Intent(this, AboutActivity::class.java)
                startActivity(intent)
            }

            // Without the storage read permission, the request is sent with code 1.
            // onRequestPermissionsResult uses that code to open the work-done chooser once the
            // permission is granted, so the codes here and there must stay in step.
            resId == R.id.tvt_work_done_ringtone -> {
                if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    ChooseNotificationRingtoneActivity.startToChooseWorkDoneRingtone(this)
                } else {
                    ActivityCompat.requestPermissions(
                            this,
                            arrayOf(READ_EXTERNAL_STORAGE),
                            1)
                }
            }

            // Same flow as the work-done row, but with request code 2, which
            // onRequestPermissionsResult maps to the break-done chooser.
            resId == R.id.tvt_break_done_ringtone -> {
                if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    ChooseNotificationRingtoneActivity.startToChooseBreakDoneRingtone(this)
                } else {
                    ActivityCompat.requestPermissions(
                            this,
                            arrayOf(READ_EXTERNAL_STORAGE),
                            2)
                }
            }

            resId == R.id.tvt_how_to_us -> {
                val intent = Intent(this, HowToUseActivity::class.java)
                startActivity(intent)
            }

            resId == R.id.tvt_collar_red_packet -> {
                val intent = Intent(this, CetRedPacketActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * setContentView must come before initViews, because every findViewById call there reads this
     * layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initViews()
        loadAd()
    }

    /**
     * An empty result array ends here. Otherwise only the first grant result is checked, since
     * each request above asks for a single permission; a denial opens nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.isEmpty()) {
            return
        }
        if (requestCode == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ChooseNotificationRingtoneActivity.startToChooseWorkDoneRingtone(this)
        } else if (requestCode == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ChooseNotificationRingtoneActivity.startToChooseBreakDoneRingtone(this)
        }
    }

    /**
     * Runs on first display and whenever the user comes back, for example from the ringtone
     * chooser, so the labels follow the newly stored names.
     */
    override fun onStart() {
        super.onStart()

        updateRingtoneTexts()
    }

    /**
     * Public so WorkSessionLostWarningDialog can apply a count after its confirmation. It updates
     * the row text and the stored value together and does not touch cycleCount.
     */
    fun setWorkSessionsBeforeLongBreak(value: Int) {
        mWorkSessionsBeforeLongBreak.valueText = value.toString()
        AppPreferences.getInstance(this).setWorkSessionsBeforeLongBreak(value)
    }

    /**
     * Confirm action of DisableLongBreakWarningDialog: it clears cycleCount, stores long break as
     * off, sets the switch to unchecked through setCheckedDirectly, then logs the same event as
     * turning the switch off by hand.
     */
    fun disableLongBreak() {
        DurationCache.cycleCount = 0
        AppPreferences.getInstance(this).setLongBreak(false)
        mLongBreak.setCheckedDirectly(false)

        AnalyticsHolder.getAnalytics().logEvent("f_long_break_disabled", null)
    }

    /**
     * GONE removes both long-break rows from the layout entirely, so the remaining rows close up
     * instead of leaving blank space.
     */
    private fun setLongBreakChecked(checked: Boolean) {
        if (checked) {
            mLongBreakTimeDuration.setVisibility(View.VISIBLE)
            mWorkSessionsBeforeLongBreak.setVisibility(View.VISIBLE)
        } else {
            mLongBreakTimeDuration.setVisibility(View.GONE)
            mWorkSessionsBeforeLongBreak.setVisibility(View.GONE)
        }
    }

    /**
     * Integer division drops any remainder: 1500000 ms gives 25, and 90000 ms gives 1, each
     * followed by the minute_unit string.
     */
    private fun formatDuration(duration: Long): String {
        return "" + duration / (60 * 1000) + getString(R.string.minute_unit)
    }

    /**
     * Confirmation shown by onWorkSessionsSelected when the picked count is not above cycleCount.
     * The picked count travels in the fragment arguments under work_sessions, so it survives
     * recreation of the fragment.
     */
    class WorkSessionLostWarningDialog : DialogFragment() {

        /**
         * On confirm, cycleCount is read again. If it has already reached the stored
         * sessions-before-long-break value, for example 4 of 4, the dialog only logs an event and
         * changes nothing. Otherwise it resets cycleCount to 0 and applies the picked count
         * through the activity. If the host is not a SettingActivity, nothing is reset or saved.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val workSessions = arguments!!
                    .getInt("work_sessions")
            val builder = AlertDialog.Builder(context!!)
            builder.setTitle(R.string.dialog_title_attention)
            builder.setMessage(R.string.dialog_content_lost_work_sessions)
            builder.setNegativeButton(R.string.btn_cancel, null)
            builder.setPositiveButton(R.string.btn_confirm
            ) { dialogInterface, i ->
                if (DurationCache.cycleCount >= AppPreferences.getInstance(
                                builder.context).workSessionsBeforeLongBreak) {
                    AnalyticsHolder.getAnalytics().logEvent(
                            "other_can_not_change_w_s_now", null)
                    return@setPositiveButton
                }

                (activity as? SettingActivity)?.let { activity ->
                    DurationCache.cycleCount = 0
                    activity.setWorkSessionsBeforeLongBreak(workSessions)
                }
            }
            return builder.create()
        }

        companion object {
            /**
             * Use this instead of the constructor: onCreateDialog reads the work_sessions argument
             * with arguments!!, which throws when no arguments were set.
             */
            fun newInstance(workSessions: Int): WorkSessionLostWarningDialog {
                val fragment = WorkSessionLostWarningDialog()
                val args = Bundle()
                args.putInt("work_sessions", workSessions)
                fragment.arguments = args
                return fragment
            }
        }

    }

    /**
     * Shown from onSwitchRequest when turning long break off is requested while a cycle is in
     * progress.
     * Confirming it calls disableLongBreak() on the hosting SettingActivity.
     */
    class DisableLongBreakWarningDialog : DialogFragment() {

        /**
         * The cancel button has no handler and only closes the dialog. Confirm calls
         * disableLongBreak on the host and does nothing if the host is another activity.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(context!!)
            builder.setTitle(R.string.dialog_title_attention)
            builder.setMessage(R.string.dialog_content_disable_long_break_warning)
            builder.setNegativeButton(R.string.btn_cancel, null)
            builder.setPositiveButton(R.string.btn_confirm
            ) { dialogInterface, i ->
                (activity as? SettingActivity)?.disableLongBreak()
            }
            return builder.create()
        }
    }

}
