/*
 * Keeps the work, break and long break durations in memory, loading each from AppPreferences on
 * first request and reusing it until clearCache resets it. It also holds the mode and work cycle
 * count that TimerNotifier reads.
 */
package app.session

import android.content.Context
import app.prefs.AppPreferences
import app.timer.TimerState

object DurationCache {

    /**
     * -1 marks a duration as not yet loaded, so any negative value causes a reload.
     */
    private var workDuration = -1L
    private var breakDuration = -1L
    private var longBreakDuration = -1L
    // current mode state & work cycle count kept in memory
    var currentState = TimerState.Idl // default state
    /**
     * TimerNotifier compares this with the sessions-before-long-break setting to choose between
     * offering a long break and a break.
     */
    var cycleCount = 0

    fun clearCache() {
        workDuration = -1L
        breakDuration = -1L
        longBreakDuration = -1L
    }

    /**
     * Reads the state and its duration from preferences on every call, ignoring both the cache and
     * currentState; Idl gives -1.
     */
    fun getCurrentDuration(context: Context): Long {
        return when(AppPreferences.getInstance(context).currentState) {
            TimerState.Work -> AppPreferences.getInstance(context).workTimeDuration
            TimerState.Break -> AppPreferences.getInstance(context).breakTimeDuration
            TimerState.LongBreak -> AppPreferences.getInstance(context).longBreakDuration
            else -> -1L
        }
    }

    /**
     * Idl throws here, while getCurrentDuration returns -1 for it.
     */
    fun getDurationForState(context: Context, state: TimerState): Long = when (state) {
        TimerState.Work -> {
            if (workDuration < 0) {
                workDuration = AppPreferences.getInstance(context).workTimeDuration
            }
            workDuration
        }
        TimerState.Break -> {
            if (breakDuration < 0) {
                breakDuration = AppPreferences.getInstance(context).breakTimeDuration
            }
            breakDuration
        }
        TimerState.LongBreak -> {
            if (longBreakDuration < 0) {
                longBreakDuration = AppPreferences.getInstance(context).longBreakDuration
            }
            longBreakDuration
        }
        else -> throw IllegalArgumentException("state can not be Idl")
    }
}
