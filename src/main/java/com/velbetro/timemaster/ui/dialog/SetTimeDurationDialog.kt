/*
 * Provides a dialog with one number field that subclasses reuse for different settings. Confirm
 * parses the text and calls onDurationSelected, where each subclass checks the range. Cancel
 * parses the text the same way and passes it to onDurationCancelled, which does nothing unless
 * overridden.
 */
package com.velbetro.timemaster.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.xfanteam.xuanguanzs.R

abstract class SetTimeDurationDialog : DialogFragment() {

    abstract fun onDurationSelected(duration: Int)

    abstract fun getDialogTitle(): String

    open fun onDurationCancelled(duration: Int) {

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_view_set_time, null)
        val timeDuration = view.findViewById<EditText>(R.id.et_time_duration)
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(getDialogTitle())
        builder.setView(view)
        builder.setPositiveButton(R.string.btn_confirm) { dialog, which ->
            if (timeDuration.text.length == 0) {
                return@setPositiveButton
            }
            // Range checks are left to onDurationSelected, so any parsed value, even a negative
            // one, reaches the subclass.
            onDurationSelected(timeDuration.text.toString().toInt())
            dialog.dismiss()
        }
        builder.setNegativeButton(
            R.string.btn_cancel

        ) { dialog, which ->
            if (timeDuration.text.length == 0) {
                return@setNegativeButton
            }
            onDurationCancelled(timeDuration.text.toString().toInt())
            dialog.dismiss()
        }
        return builder.create()
    }

}
