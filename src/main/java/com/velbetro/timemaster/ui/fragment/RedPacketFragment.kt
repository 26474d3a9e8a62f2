/*
 * On tap, copies a fixed code to the clipboard and then tries to open another installed app
 * through its launch intent; any failure in that launch is logged to crash reporting, and the tap
 * is then sent to analytics.
 */
package com.velbetro.timemaster.ui.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.crashlytics.android.Crashlytics
import com.xfanteam.xuanguanzs.R

import app.ads.AnalyticsHolder

class RedPacketFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        val rootView = inflater.inflate(R.layout.fragment_red_packet, container, false)
        setupCollarButton(rootView)
        return rootView
    }

    private fun setupCollarButton(fragmentView: View) {
        val collarButton = fragmentView.findViewById<TextView>(R.id.tv_collar_red_packet)
        collarButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // copy to clipboard to collar red packet
                val clipboardManager = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The first argument is only the clip's label; the second is the text that gets
                // pasted.
                val clipData = ClipData.newPlainText("Label", "YOUR_RED_PACKET_CODE") // From: alipay account's code

                // Done before the launch so the code is already on the clipboard when the other
                // app comes up.
                clipboardManager.setPrimaryClip(clipData)

                // Jump to Alipay
                try {
                    // Each step is null-safe, so with no attached context packageManager and then
                    // intent end up null rather than throwing here.
                    val packageManager: PackageManager?  = context?.applicationContext?.packageManager
                    // getLaunchIntentForPackage returns an intent that you can use with
                    // Context.startActivity() to launch the specified application.
                    val intent: Intent? = packageManager?.getLaunchIntentForPackage("com.eg.android.AlipayGphone")
                    startActivity(intent)
                } catch (e: Exception) {
                    // Catches Exception, wider than a not-found check, so whatever the launch
                    // throws is logged and the event report below still runs.
                    Crashlytics.logException(e)
                }

                // Event report
                AnalyticsHolder.getAnalytics().logEvent("click_collar_red_packet", null)
            }

        })
    }
}
