/*
 * Completes the rating prompt, using the app name as the title. Any submitted rating stops future
 * prompts. Five stars opens the store listing for this package, lower ratings open a feedback
 * email, and each path logs its own analytics event.
 */
package com.velbetro.timemaster.ui.dialog

import android.content.DialogInterface
import app.ads.AnalyticsHolder
import app.ads.openMarket
import app.ads.sendFeedbackEmail
import app.prefs.AppPreferences
import com.xfanteam.xuanguanzs.R

class RateUsFeedbackDialog : RateUsDialog() {

    override fun submitRating(starValue: Int) {
        val activity = activity!!
        val context = context ?: return
        AppPreferences.getInstance(context).setRateNeverShow(true)
        // Only a rating of five or more goes to the store, and ratings from 1 to 4 all lead to the
        // email.
        if (starValue >= 5) {
            val packageName = activity.packageName
            openMarket(activity, packageName, false)
            val analytics = AnalyticsHolder.getAnalytics()
            analytics.logEvent("c_submit_rate_five_starts", null)
        } else {
            sendFeedbackEmail(context)
            val analytics = AnalyticsHolder.getAnalytics()
            analytics.logEvent("c_submit_rate_mail_to_us", null)
        }
    }

    override fun getDialogTitle(): String {
        return getString(R.string.app_name)
    }

    // Dismissing the prompt pushes the next one back by two more finished sessions.
    override fun onCancel(dialog: DialogInterface) {
        val context = context ?: return
        // For example, a threshold of 3 becomes 5.
        AppPreferences.getInstance(context).setShowRateDialogMaxFinishedCount(
            AppPreferences.getInstance(context).showRateDialogMaxFinishedCount + 2
        )
    }

    companion object {

        fun newInstance(): RateUsFeedbackDialog {
            return RateUsFeedbackDialog()
        }
    }

}
