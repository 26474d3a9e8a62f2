/*
 * Lets the user pick the ringtone for work-done or break-done notifications, chosen by the
 * "purpose" extra. onCreate reads the purpose, builds the list and adapter, creates a
 * RingtoneViewModel and observes its ringtones. onStart asks the model to load them. Each time the
 * list arrives, the adapter is refilled and the saved uri for the current purpose is marked. A tap
 * plays the ringtone, marks it and saves it through the model. initViews must run before
 * observeViewModel, because the observer uses mAdapter, a lateinit field.
 */
package com.velbetro.timemaster.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prefs.AppPreferences
import app.ringtone.RingtoneViewModel
import app.timer.NotificationRingtone
import com.velbetro.timemaster.ui.adapter.RingtoneAdapter
import com.xfanteam.xuanguanzs.R

class ChooseNotificationRingtoneActivity : BaseActivity() {

    private lateinit var mNotificationRingtoneViewModel: RingtoneViewModel
    private lateinit var mAdapter: RingtoneAdapter
    // 1: work done ringtone, 2: break done ringtone
    private var purpose = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_notification_ringtone)
        // With no extra the purpose defaults to 1, the work-done ringtone.
        purpose = intent.getIntExtra("purpose", 1)
        initViews()
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        mNotificationRingtoneViewModel = factory.create(RingtoneViewModel::class.java)
        observeViewModel()
    }

    override fun onStart() {
        super.onStart()
        // Loading here reloads the list each time the screen becomes visible, and the observer set
        // in onCreate receives the result.
        mNotificationRingtoneViewModel.loadRingtones()
    }

    override fun onDestroy() {
        // Any playing preview is stopped before the activity is torn down, so it does not keep
        // sounding after the screen closes.
        mNotificationRingtoneViewModel.stopRingtone()
        super.onDestroy()
    }

    private fun observeViewModel() {
        mNotificationRingtoneViewModel.ringtones.observe(this, Observer<List<NotificationRingtone>> {
            mAdapter.setRingtones(it)
            // Preferences are read again on every emission, so the checked row follows the last
            // saved value. Any purpose other than 2 reads the work-done uri.
            mAdapter.setSelectedUri(when (purpose) {
                2 -> AppPreferences.getInstance(this)
                        .breakDoneNotificationRingtoneUri

                1 -> AppPreferences.getInstance(this)
                        .workDoneNotificationRingtoneUri
                else -> AppPreferences.getInstance(this)
                        .workDoneNotificationRingtoneUri
            })
        })
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setTitle(R.string.title_notification_ringtone)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun setupRecyclerView() {
        val recyclerView: RecyclerView = findViewById(R.id.rv_notification_ringtone)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = RingtoneAdapter()
        mAdapter.onItemClickListener = object : RingtoneAdapter.OnItemClickListener {
            override fun onItemClick(
                view: View?,
                position: Int,
                ringtones: List<NotificationRingtone>?
            ) {
                // ringtones is null until the first list arrives; then ringtone is null, the model
                // gets null, and setSelectedUri(null) leaves the selection as it was.
                val ringtone = ringtones?.get(position)
                mNotificationRingtoneViewModel.playRingtone(ringtone)
                mAdapter.setSelectedUri(ringtone?.uri)
                // Here any purpose other than 1 saves the break ringtone, while the observer reads
                // the work uri for any purpose other than 2. With only 1 or 2 passed by the
                // starters below, the two agree.
                if (purpose == 1) {
                    mNotificationRingtoneViewModel.setWorkRingtone(ringtone)
                } else {
                    mNotificationRingtoneViewModel.setBreakRingtone(ringtone)
                }
            }
        }
        recyclerView.adapter = mAdapter
    }

    private fun initViews() {
        setupToolbar()
        setupRecyclerView()
    }

    companion object {
        /**
         * These starters pass purpose 2 (break done) or 1 (work done), matching the values checked
         * in onCreate and in the click handler.
         */
        fun startToChooseBreakDoneRingtone(context: Context) {
            val intent = Intent(context, ChooseNotificationRingtoneActivity::class.java)
            intent.putExtra("purpose", 2)
            context.startActivity(intent)
        }

        fun startToChooseWorkDoneRingtone(context: Context) {
            val intent = Intent(context, ChooseNotificationRingtoneActivity::class.java)
            intent.putExtra("purpose", 1)
            context.startActivity(intent)
        }
    }
}
