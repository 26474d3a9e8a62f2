/*
 * Exposes the app's persisted settings and counters through one shared instance backed by a
 * PreferenceStore file. Each getter reads its key on every access with a fixed default. Each
 * setter writes one key synchronously and returns the commit result, so reads see the last
 * committed write and values survive restarts. The timer phase is stored as an integer code that
 * setCurrentState writes and currentState decodes. Callers obtain the object through getInstance
 * because the constructor is private.
 */
package app.prefs

import android.content.Context
import app.timer.TimerState
import app.ads.PreferenceStore

class AppPreferences private constructor(context: Context) {

    /**
     * Built from the application context, so the singleton does not hold on to whichever Activity
     * first called getInstance.
     */
    private val preferences: PreferenceStore = PreferenceStore(context.applicationContext, "time_master")

    val versionCode: Int
        get() = preferences.getInt(KEY_VERSION_CODE, 0)

    /**
     * Stays true until setVersionCode stores a positive code; zero, a negative code and a missing
     * key all count as a first launch.
     */
    val isFirstLaunch: Boolean
        get() = versionCode <= 0

    val launchTimes: Long
        get() = preferences.getLong(KEY_LAUNCH_TIMES, 0)

    val isRateNeverShow: Boolean
        get() = preferences.getBoolean(KEY_RATE_NEVER_SHOW, false)

    /**
     * Defaults to true, so the guide shows until something sets it false; unlike the other
     * setters, this one drops the commit result.
     */
    var shouldShowTutorialGuide: Boolean
        get() = preferences.getBoolean(KEY_SHOULD_SHOW_TUTORIAL_GUIDE, true)
        set(should) {
            preferences.putBoolean(KEY_SHOULD_SHOW_TUTORIAL_GUIDE, should)
        }

    val isNeverShowIgnoringBatteryOptimization: Boolean
        get() = preferences.getBoolean(KEY_NEVER_SHOW_IGNORING_BATTERY_OPTIMIZATION, false)

    val isShouldKeepScreenOn: Boolean
        get() = preferences.getBoolean(KEY_SHOULD_KEEP_SCREEN_ON, true)

    val isTicking: Boolean
        get() = preferences.getBoolean(KEY_TICKING, false)

    /**
     * Decodes the stored code as 1 Work, 2 Break and 3 LongBreak. A missing key reads as 1, and
     * any other number, such as 0 or 4, also falls back to Work, so this never yields Idl.
     */
    val currentState: TimerState
        get() {
            val state = preferences.getInt(KEY_CURRENT_STATE, 1)
            return when (state) {
                1 -> TimerState.Work
                2 -> TimerState.Break
                3 -> TimerState.LongBreak
                else -> TimerState.Work
            }
        }

    /**
     * Durations are kept in milliseconds, and the setters store whatever value they get without
     * range checks.
     */
    val workTimeDuration: Long
        get() = preferences.getLong(KEY_WORK_TIME_DURATION, 1800000L) // 30 minutes default

    val breakTimeDuration: Long
        get() = preferences.getLong(KEY_BREAK_TIME_DURATION, 300000L) // 5 minutes default

    val isLongBreak: Boolean
        get() = preferences.getBoolean(KEY_LONG_BREAK, false)

    /**
     * Defaults to 3 and is read as an Int, so the key must hold an Int; SharedPreferences throws
     * ClassCastException when a key holds another type.
     */
    val workSessionsBeforeLongBreak: Int
        get() = preferences.getInt(KEY_WORK_SESSIONS_BEFORE_LONG_BREAK, 3)

    val longBreakDuration: Long
        get() = preferences.getLong(KEY_LONG_BREAK_DURATION, 1200000L) // 20 minutes default

    /**
     * The four ringtone entries read as null until chosen. Their setters take non-null strings, so
     * a stored value can be replaced but not cleared through this class.
     */
    val workDoneNotificationRingtoneUri: String?
        get() = preferences.getString(KEY_WORK_DONE_NOTIFICATION_RINGTONE_URI, null)

    val breakDoneNotificationRingtoneUri: String?
        get() = preferences.getString(KEY_BREAK_DONE_NOTIFICATION_RINGTONE_URI, null)

    val workDoneNotificationRingtoneName: String?
        get() = preferences.getString(KEY_WORK_DONE_NOTIFICATION_RINGTONE_NAME, null)

    val breakDoneNotificationRingtoneName: String?
        get() = preferences.getString(KEY_BREAK_DONE_NOTIFICATION_RINGTONE_NAME, null)

    val isDisableWifiDuringWorkSession: Boolean
        get() = preferences.getBoolean(KEY_DISABLE_WIFI_DURING_WORK_SESSION, false)

    val finishedCount: Long
        get() = preferences.getLong(KEY_FINISHED_COUNT, 0)

    /**
     * Defaults to 2 until setShowRateDialogMaxFinishedCount stores another value.
     */
    val showRateDialogMaxFinishedCount: Long
        get() {
            return preferences.getLong(KEY_SHOW_RATE_DIALOG_MAX_FINISHED_COUNT, 2)
        }

    fun setShowRateDialogMaxFinishedCount(max: Long): Boolean {
        return preferences.putLong(KEY_SHOW_RATE_DIALOG_MAX_FINISHED_COUNT, max)
    }

    val isNotificationSound: Boolean
        get() = preferences.getBoolean(KEY_NOTIFICATION_SOUND, true)

    val notificationRingtoneUri: String?
        get() = preferences.getString(KEY_NOTIFICATION_RINGTONE_URI, null)

    val notificationRingtoneName: String?
        get() = preferences.getString(KEY_NOTIFICATION_RINGTONE_NAME, null)

    fun setVersionCode(code: Int): Boolean {
        return preferences.putInt(KEY_VERSION_CODE, code)
    }

    fun setLastVersionCode(code: Int): Boolean {
        return preferences.putInt(KEY_LAST_VERSION_CODE, code)
    }

    fun setShouldKeepScreenOn(should: Boolean): Boolean {
        return preferences.putBoolean(KEY_SHOULD_KEEP_SCREEN_ON, should)
    }

    fun setTicking(ticking: Boolean): Boolean {
        return preferences.putBoolean(KEY_TICKING, ticking)
    }

    fun setWorkTimeDuration(duration: Long): Boolean {
        return preferences.putLong(KEY_WORK_TIME_DURATION, duration)
    }

    fun setBreakTimeDuration(duration: Long): Boolean {
        return preferences.putLong(KEY_BREAK_TIME_DURATION, duration)
    }

    fun setLongBreak(longBreak: Boolean): Boolean {
        return preferences.putBoolean(KEY_LONG_BREAK, longBreak)
    }

    fun setWorkSessionsBeforeLongBreak(sessions: Int): Boolean {
        return preferences.putInt(KEY_WORK_SESSIONS_BEFORE_LONG_BREAK, sessions)
    }

    fun setLongBreakDuration(duration: Long): Boolean {
        return preferences.putLong(KEY_LONG_BREAK_DURATION, duration)
    }

    /**
     * Inverse of currentState: Work, Break and LongBreak map to 1, 2 and 3, so
     * setCurrentState(Break) followed by currentState returns Break. Idl has no code and throws
     * IllegalArgumentException, so it is never persisted.
     */
    fun setCurrentState(state: TimerState): Boolean {
        return when (state) {
            TimerState.Idl -> throw IllegalArgumentException("Next state can not be Idl")
            TimerState.Work -> preferences.putInt(KEY_CURRENT_STATE, 1)
            TimerState.Break -> preferences.putInt(KEY_CURRENT_STATE, 2)
            TimerState.LongBreak -> preferences.putInt(KEY_CURRENT_STATE, 3)
        }
    }

    fun setNotificationSound(sound: Boolean): Boolean {
        return preferences.putBoolean(KEY_NOTIFICATION_SOUND, sound)
    }

    fun setWorkDoneNotificationRingtoneUri(uri: String): Boolean {
        return preferences.putString(KEY_WORK_DONE_NOTIFICATION_RINGTONE_URI, uri)
    }

    fun setBreakDoneNotificationRingtoneUri(uri: String): Boolean {
        return preferences.putString(KEY_BREAK_DONE_NOTIFICATION_RINGTONE_URI, uri)
    }

    fun setWorkDoneNotificationRingtoneName(name: String): Boolean {
        return preferences.putString(KEY_WORK_DONE_NOTIFICATION_RINGTONE_NAME, name)
    }

    fun setBreakDoneNotificationRingtoneName(name: String): Boolean {
        return preferences.putString(KEY_BREAK_DONE_NOTIFICATION_RINGTONE_NAME, name)
    }

    /**
     * Stores the given total as is; counting up is left to the caller, which reads launchTimes or
     * finishedCount and writes the new value.
     */
    fun setLaunchTimes(times: Long): Boolean {
        return preferences.putLong(KEY_LAUNCH_TIMES, times)
    }

    fun setRateNeverShow(neverShow: Boolean): Boolean {
        return preferences.putBoolean(KEY_RATE_NEVER_SHOW, neverShow)
    }

    fun setNeverShowIgnoringBatteryOptimization(neverShow: Boolean): Boolean {
        return preferences.putBoolean(KEY_NEVER_SHOW_IGNORING_BATTERY_OPTIMIZATION, neverShow)
    }

    fun setDisableWifiDuringWorkSession(disable: Boolean): Boolean {
        return preferences.putBoolean(KEY_DISABLE_WIFI_DURING_WORK_SESSION, disable)
    }

    fun setFinishedCount(finished: Long): Boolean {
        return preferences.putLong(KEY_FINISHED_COUNT, finished)
    }

    companion object {

        /**
         * These strings are the names stored in the file; changing one makes existing saved values
         * unreachable, and reads fall back to their defaults.
         */
        private val KEY_VERSION_CODE = "version_code"
        private val KEY_LAST_VERSION_CODE = "last_version_code"
        private val KEY_CURRENT_STATE = "current_state"
        private val KEY_SHOULD_KEEP_SCREEN_ON = "should_keep_screen_on"
        private val KEY_SHOULD_SHOW_TUTORIAL_GUIDE = "should_show_tutorial_guide"
        private val KEY_TICKING = "ticking"
        private val KEY_WORK_TIME_DURATION = "work_time_duration"
        private val KEY_BREAK_TIME_DURATION = "break_time_duration"
        private val KEY_LONG_BREAK = "long_break"
        private val KEY_WORK_SESSIONS_BEFORE_LONG_BREAK = "work_sessions_before_long_break"
        private val KEY_LONG_BREAK_DURATION = "long_break_duration"
        private val KEY_NOTIFICATION_SOUND = "notification_sound"
        private val KEY_WORK_DONE_NOTIFICATION_RINGTONE_URI = "work_done_notification_ringtone_uri"
        private val KEY_BREAK_DONE_NOTIFICATION_RINGTONE_URI = "break_done_notification_ringtone_uri"
        private val KEY_NOTIFICATION_RINGTONE_URI = "notification_ringtone_uri"
        private val KEY_NOTIFICATION_RINGTONE_NAME = "notification_ringtone_name"
        private val KEY_WORK_DONE_NOTIFICATION_RINGTONE_NAME = "work_done_notification_ringtone_name"
        private val KEY_BREAK_DONE_NOTIFICATION_RINGTONE_NAME = "break_done_notification_ringtone_name"
        private val KEY_LAUNCH_TIMES = "launch_times"
        private val KEY_SHOW_RATE_DIALOG_MAX_FINISHED_COUNT = "show_rate_dialog_max_finished_count"
        private val KEY_RATE_NEVER_SHOW = "rate_never_show"
        private val KEY_NEVER_SHOW_IGNORING_BATTERY_OPTIMIZATION = "never_show_ignoring_battery_optimization"
        private val KEY_DISABLE_WIFI_DURING_WORK_SESSION = "disable_wifi_during_work_session"
        private val KEY_FINISHED_COUNT = "finished_count"

        /**
         * Created lazily by getInstance and then kept for the life of the process.
         */
        private var instance: AppPreferences? = null


        /**
         * The lock on the class is taken only while no instance exists, and the second null check
         * inside it stops two racing threads from each building one. Only the first caller's
         * context is used; contexts passed later are ignored.
         */
        fun getInstance(context: Context): AppPreferences {
            if (instance == null) {
                synchronized(AppPreferences::class) {
                    if (instance == null) {
                        instance = AppPreferences(context.applicationContext)
                    }
                }
            }
            return instance!!
        }
    }
}
