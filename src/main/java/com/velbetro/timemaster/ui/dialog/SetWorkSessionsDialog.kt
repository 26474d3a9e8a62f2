/*
 * Checks how many work sessions come before a long break and passes the count to the host activity
 * if it implements SetWorkSessionsListener.
 */
package com.velbetro.timemaster.ui.dialog

import android.widget.Toast
import com.xfanteam.xuanguanzs.R

class SetWorkSessionsDialog : SetTimeDurationDialog() {

    override fun onDurationSelected(duration: Int) {
        // Only 2 to 8 sessions pass, so 1 or 9 shows the invalid toast.
        if (2 <= duration && 8 >= duration) {
            val context = activity
            if (context is SetWorkSessionsListener) {
                context.onWorkSessionsSelected(duration)
            }
        } else {
            Toast.makeText(context, R.string.toast_invalid_work_sessions, Toast.LENGTH_LONG).show()
        }
    }

    override fun getDialogTitle(): String {
        return getString(R.string.dialog_title_work_sessions_before_long_break)
    }

    interface SetWorkSessionsListener {
        fun onWorkSessionsSelected(sessions: Int)
    }
}
