/*
 * Shows an alert asking the user to let the app skip the system's battery optimization, and offers
 * three choices. The neutral button records a preference so the prompt is not offered again. The
 * negative button just closes the alert. The positive button opens the system request screen for
 * this package on Android 6.0 and later. If that screen fails to open, the same never-show
 * preference is recorded and the exception is reported, so that preference is the only state the
 * two listeners write.
 */
package com.velbetro.timemaster.ui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.DialogFragment
import com.crashlytics.android.Crashlytics
import app.prefs.AppPreferences
import com.xfanteam.xuanguanzs.R

class IgnoreBatteryOptimizationDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.dialog_title_ignore_battery_optimization)
        val appName = getString(R.string.app_name)
        builder.setMessage(getString(R.string.dialog_content_ignore_battery_optimization, appName, appName, appName))
        builder.setNeutralButton(R.string.btn_never_show, NeverShowListener(builder))
        builder.setNegativeButton(R.string.btn_cancel, null)
        builder.setPositiveButton(R.string.btn_confirm, ConfirmListener(builder, this))

        return builder.create()
    }

    private class NeverShowListener(private val builder: AlertDialog.Builder) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            AppPreferences.getInstance(builder.context)
                .setNeverShowIgnoringBatteryOptimization(true)
        }
    }

    private class ConfirmListener(private val builder: AlertDialog.Builder, private val dialog: IgnoreBatteryOptimizationDialog) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            // Below API 23 this intent action does not exist, so confirming only closes the alert.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                // The package: URI names this app, so the system screen asks about this package
                // alone.
                intent.data = Uri.parse("package:" + builder.context.packageName)
                try {
                    dialog.startActivity(intent)
                } catch (e: Exception) {
                    // The settings screen could not be opened, so stop offering it.
                    AppPreferences.getInstance(builder.context)
                        .setNeverShowIgnoringBatteryOptimization(true)
                    Crashlytics.logException(e)
                }

            }
        }
    }

    companion object {

        fun newInstance(): IgnoreBatteryOptimizationDialog {
            return IgnoreBatteryOptimizationDialog()
        }
    }

}
