/*
 * Checks a work-period length from the shared duration dialog and passes it to the host activity
 * if that activity implements SetWorkTimeDurationListener.
 */
package com.velbetro.timemaster.ui.dialog

import android.widget.Toast
import com.xfanteam.xuanguanzs.R

class SetWorkTimeDurationDialog : SetTimeDurationDialog() {

    override fun onDurationSelected(duration: Int) {
        // The allowed range of 1 to 180 is twice the break limit, so 0 or 181 shows the invalid
        // toast.
        if (duration in 1..180) {
            val listener = activity
            if (listener is SetWorkTimeDurationListener) {
                listener.onWorkDurationSelected(duration)
            }
        } else {
            Toast.makeText(context, R.string.toast_invalid_work_time_duration, Toast.LENGTH_LONG).show()
        }
    }

    override fun getDialogTitle(): String {
        return getString(R.string.dialog_title_work_duration)
    }

    interface SetWorkTimeDurationListener {
        fun onWorkDurationSelected(duration: Int)
    }
}
