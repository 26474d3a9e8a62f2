/*
 * Checks a break length entered in the shared duration dialog and passes it to the host activity,
 * but only when that activity implements SetBreakTimeDurationListener.
 */
package com.velbetro.timemaster.ui.dialog

import android.widget.Toast
import com.xfanteam.xuanguanzs.R

class SetBreakTimeDurationDialog : SetTimeDurationDialog() {

    override fun onDurationSelected(duration: Int) {
        // Zero is accepted here, unlike for the long break, while 91 or more shows the invalid
        // toast.
        if (duration in 0..90) {
            val context = activity
            if (context is SetBreakTimeDurationListener) {
                context.onBreakDurationSelected(duration)
            }
        } else {
            Toast.makeText(context, R.string.toast_invalid_break_time_duration, Toast.LENGTH_LONG).show()
        }
    }

    override fun getDialogTitle(): String {
        return getString(R.string.dialog_title_break_duration)
    }

    interface SetBreakTimeDurationListener {
        fun onBreakDurationSelected(duration: Int)
    }
}
