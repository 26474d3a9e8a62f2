/*
 * Sets up a single donate button that turns a fixed intent URI template into an Intent, fills in a
 * code, and tries to start it; a missing handler is reported to crash logging, and the click is
 * logged to analytics either way.
 */
package com.velbetro.timemaster.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.crashlytics.android.Crashlytics
import com.xfanteam.xuanguanzs.R

import app.ads.AnalyticsHolder

class DonateFragment : Fragment(){

    private fun setupDonateButton(rootView: View){
        val donateView = rootView.findViewById<TextView>(R.id.bt_donate)
        donateView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // The trailing #Intent;...;end section names the scheme and the target package,
                // which parseUri reads because URI_INTENT_SCHEME is passed.
                val intentFullUrl = "intent://platformapi/startapp?saId=10000007&" +
                        "clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2F{urlCode}%3F_s" +
                        "%3Dweb-other&_t=1472443966571#Intent;" +
                        "scheme=alipayqr;package=com.eg.android.AlipayGphone;end"
                val alipayQRCode = "YOUR_ALIPAY_QR_CODE"
                // Replaces the {urlCode} marker inside the qrcode parameter with the code,
                // inserted as is.
                val intentStr = intentFullUrl.replace("{urlCode}", alipayQRCode)
                val intent = Intent.parseUri(intentStr, Intent.URI_INTENT_SCHEME)
                // With no installed app to handle the intent the failure is reported, and the
                // click still reaches the event log.
                try {
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    Crashlytics.logException(ex)
                }
                // Event with no parameters, since the bundle is null.
                AnalyticsHolder.getAnalytics().logEvent("c_donate", null)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_donate, container, false)
        setupDonateButton(rootView)
        return rootView
    }
}
