/*
 * Checks a long-break length from the shared duration dialog and passes it to the host activity
 * when that activity implements SetLongBreakTimeDurationListener; otherwise the value is dropped.
 */
package com.velbetro.timemaster.ui.dialog

import android.widget.Toast
import com.xfanteam.xuanguanzs.R

class SetLongBreakTimeDurationDialog : SetTimeDurationDialog() {

    override fun onDurationSelected(duration: Int) {
        // Accepts 1 to 90, so both 0 and 91 show the invalid toast.
        if (duration in 1..90) {
            val context = activity
            if (context is SetLongBreakTimeDurationListener) {
                context.onLongBreakDurationSelected(duration)
            }
        } else {
            Toast.makeText(context, R.string.toast_invalid_long_break_time_duration, Toast.LENGTH_LONG).show()
        }
    }

    override fun getDialogTitle(): String {
        return getString(R.string.dialog_title_long_break_duration)
    }

    interface SetLongBreakTimeDurationListener {
        fun onLongBreakDurationSelected(duration: Int)
    }

}
