package app.event

import app.timer.TimerState

/**
 * Timer status change event
 */
class TimerEvent(status: Int, val mode: TimerState, val leftSeconds: Long) {
    // @CountDownService.STATUS_*
    val status: Int = status
}
