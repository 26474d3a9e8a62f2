/*
 * Static help screen: a toolbar with an up button above a title and a body built from string
 * resources, with the app name filled in.
 */
package com.velbetro.timemaster.ui.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.xfanteam.xuanguanzs.R

class TroubleshootingActivity : BaseActivity() {
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.item_title_troubleshooting)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun populateDescription() {
        // The toolbar is set up here too, so this must run after setContentView, as onCreate does.
        setupToolbar()
        val titleTextView: TextView = findViewById(R.id.tv_description_title)
        val descriptionTextView: TextView = findViewById(R.id.tv_description_content)
        // The name is read once and reused for both strings.
        val appName = getString(R.string.app_name)
        titleTextView.text = getString(R.string.time_master_not_working, appName)
        // The detail string takes the app name as two format arguments.
        descriptionTextView.text = getString(
            R.string.troubleshooting_detail,
            appName, appName
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_troubleshooting)
        populateDescription()
    }
}
