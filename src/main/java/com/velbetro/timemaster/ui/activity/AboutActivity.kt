/*
 * Shows the about screen. It sets up a toolbar with an up button, puts a fixed version string into
 * a label, and gives four TextValue rows their titles. All four rows share this activity as their
 * click listener. onClick tells the rows apart by view id and then opens a feedback email and logs
 * an analytics event, shows the rate dialog, or starts the privacy policy or troubleshooting
 * screen. initViews runs after setContentView because every findViewById reads views from the
 * inflated layout.
 */
package com.velbetro.timemaster.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.ads.AnalyticsHolder
import app.ads.sendFeedbackEmail
import com.velbetro.timemaster.ui.dialog.RateUsFeedbackDialog
import com.velbetro.timemaster.ui.view.TextValue
import com.xfanteam.xuanguanzs.R

class AboutActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        initViews()
    }

    /**
     * setSupportActionBar must come before the supportActionBar calls, since supportActionBar is
     * null until a toolbar is installed; the safe calls skip the flags if it is still null.
     */
    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setTitle(R.string.title_about)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun initViews() {
        setupToolbar()

        val versionNameTextView: TextView = findViewById(R.id.tv_version_name)
        // The version label is a literal, not read from the package, so it changes only when this
        // line changes.
        versionNameTextView.text = "1.6.2"

        val rateUsTextValue: TextValue = findViewById(R.id.tv_rate_us)
        // The rate-us title is a format string whose placeholder is filled with the app name
        // string.
        rateUsTextValue.titleText = (getString(
                R.string.item_title_i_like_app,
                getString(R.string.app_name)
        ))
        rateUsTextValue.setOnClickListener(this)

        val mailToUsTextValue: TextValue = findViewById(R.id.tv_mail_us)
        mailToUsTextValue.titleText = getString(R.string.item_title_mail_us)
        mailToUsTextValue.setOnClickListener(this)

        val privacyPolicyTextValue: TextValue = findViewById(R.id.tv_privacy_policy)
        privacyPolicyTextValue.titleText = getString(R.string.item_title_privacy_policy)
        privacyPolicyTextValue.setOnClickListener(this)
        val troubleshootingTextValue: TextValue = findViewById(R.id.tv_troubleshooting)
        troubleshootingTextValue.titleText = getString(R.string.item_title_troubleshooting)
        troubleshootingTextValue.setOnClickListener(this)
    }

    /**
     * A null view gives a null id, which matches no branch, so the click is ignored; so is any id
     * other than the four rows.
     */
    override fun onClick(v: View?) {
        val vId = v?.id
        if (vId == R.id.tv_mail_us) {
            sendFeedbackEmail(this@AboutActivity)

            // The event is logged with no parameters, right after the email helper has been
            // called.
            AnalyticsHolder.getAnalytics().logEvent("c_mail_to_us", null)
        } else if (vId == R.id.tv_rate_us) {
            val fragment = RateUsFeedbackDialog.newInstance()
            // The tag names the dialog inside supportFragmentManager so it can be found there
            // later.
            fragment.show(supportFragmentManager, "RateStarsDialogFragment")
        } else if (vId == R.id.tv_privacy_policy) {
            val privacyPolicyIntent = Intent(this@AboutActivity, PrivacyPolicyActivity::class.java)
            startActivity(privacyPolicyIntent)
        } else if (vId == R.id.tv_troubleshooting) {
            val troubleshootingIntent = Intent(this@AboutActivity, TroubleshootingActivity::class.java)
            startActivity(troubleshootingIntent)
        }
    }
}
