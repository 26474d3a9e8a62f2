/*
 * Shows the slogan for 1.5 seconds once per process, then opens the tutorial guide or the main
 * screen, depending on a stored preference. Later launches in the same process skip straight to
 * that choice.
 */
package com.velbetro.timemaster.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import com.velbetro.timemaster.ui.MainApplication
import com.xfanteam.xuanguanzs.R
import app.prefs.AppPreferences

class SplashActivity : BaseActivity() {
    /**
     * Created on the main thread, so the delayed navigation runs there.
     */
    private val handler = Handler()

    private fun navigateNext() {
        if (AppPreferences.getInstance(this).shouldShowTutorialGuide) {
            startActivity(Intent(this, TutorialGuideActivity::class.java))
        } else {
            MainActivity.start(this)
        }
    }

    override fun onBackPressed() {
        // Back goes to the home screen instead of finishing, so onDestroy does not run and the
        // pending navigation is not cancelled.
        val home = Intent(Intent.ACTION_MAIN)
        home.addCategory(Intent.CATEGORY_HOME)
        home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(home)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(MainApplication.splashShown){
            navigateNext()
            finish()
            return
        }

        setContentView(R.layout.activity_flash)
        val tvSlogan: TextView = findViewById(R.id.tv_slogan)
        tvSlogan.text = getString(R.string.slogan)
        handler.postDelayed({
            navigateNext()
            // The flag is set only after the delay, so a splash cut short shows again on the next
            // launch.
            MainApplication.splashShown = true
            finish()
        }, 1500L)
    }

    override fun onDestroy() {
        // A splash destroyed before the delay ends, for example on rotation, opens nothing.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
