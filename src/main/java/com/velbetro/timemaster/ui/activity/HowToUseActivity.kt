/*
 * Shows a static how-to-use layout under a toolbar with its own title and an up button. initViews
 * only sets up the toolbar, and it runs after setContentView so findViewById can find the toolbar
 * in the inflated layout.
 */
package com.velbetro.timemaster.ui.activity

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.xfanteam.xuanguanzs.R

class HowToUseActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to_use)
        initViews()
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setTitle(R.string.title_how_to_use)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun initViews() {
        setupToolbar()
    }
}
