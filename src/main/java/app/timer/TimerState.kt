/*
 * Timer modes; Idl has no duration, while each of the others maps to one.
 */
package app.timer

enum class TimerState {
    Idl, Work, Break, LongBreak
}
