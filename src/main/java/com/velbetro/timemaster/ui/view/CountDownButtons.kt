/*
 * A pair of image buttons whose icons and click actions follow a status number that matches the
 * CountDownService status constants. setCurrentState rebinds both buttons for the start, running
 * or paused layout, and every click is forwarded to CountDownListener. In the start layout, the
 * work button checks DurationCache.cycleCount against the preference value to choose between a
 * long break and a work session. Both start buttons store the chosen TimerState in AppPreferences
 * before telling the listener, except on the long-break path. Until setCurrentState switches to a
 * start state, the buttons set up in init call onStartWork and onStartBreak directly, with no
 * cycle check and no preference write.
 */
package com.velbetro.timemaster.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView

import app.prefs.AppPreferences
import app.session.DurationCache
import app.timer.TimerState
import com.velbetro.timemaster.service.CountDownService

import com.xfanteam.xuanguanzs.R

/**
 * 按钮区
 */
class CountDownButtons @JvmOverloads constructor(context: Context,
                                                 attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val buttonOne: ImageView
    private val buttonTwo: ImageView

    private var listener: CountDownListener? = null

    /**
     * Starts at 0. A call with the same value as the stored one returns early, so the click
     * listeners are not rebound.
     */
    private var state = 0

    fun setCountButtonsListener(countDownButtonsListener: CountDownListener) {
        listener = countDownButtonsListener
    }

    /**
     * Any value other than -1 or the five service constants throws IllegalArgumentException.
     */
    fun setCurrentState(currentState: Int) {
        if (state == currentState) {
            return
        }
        state = currentState
        // -1、4、5：显示开始按钮；1、3：计时中；2：已暂停
        when (currentState) {
            -1, CountDownService.STATUS_STOP, CountDownService.STATUS_COMPLETE -> {
                buttonOne.setImageResource(R.drawable.ic_vector_work)
                buttonTwo.setImageResource(R.drawable.ic_vector_break)
                // The cycle count and preference are read at click time, not when the state is
                // set.
                buttonOne.setOnClickListener {
                    val cycleCount = DurationCache.cycleCount
                    // Once the cycle count equals the sessions allowed before a long break, the work
                    // button starts the long break instead.
                    if (cycleCount == AppPreferences.getInstance(context).workSessionsBeforeLongBreak) {
                        listener?.onStartLongBreak()
                    } else {
                        AppPreferences.getInstance(context).setCurrentState(TimerState.Work)
                        listener?.onStartWork()
                    }
                }
                buttonTwo.setOnClickListener {
                    AppPreferences.getInstance(context).setCurrentState(TimerState.Break)
                    listener?.onStartBreak()
                }
            }
            CountDownService.STATUS_RUNNING, CountDownService.STATUS_RESUME -> {
                buttonOne.setImageResource(R.drawable.ic_vector_pause)
                buttonTwo.setImageResource(R.drawable.ic_vector_stop)
                // In both the running and the resumed status, the first button pauses and the
                // second stops.
                buttonOne.setOnClickListener { listener?.onPause() }
                buttonTwo.setOnClickListener { listener?.onStop() }
            }
            CountDownService.STATUS_PAUSE -> {
                buttonOne.setImageResource(R.drawable.ic_vector_resume)
                buttonTwo.setImageResource(R.drawable.ic_vector_stop)
                buttonOne.setOnClickListener { listener?.onResume() }
                buttonTwo.setOnClickListener { listener?.onStop() }
            }
            else -> throw IllegalArgumentException("Illegal state: $currentState")
        }
    }

    init {
        val v = LayoutInflater.from(context).inflate(R.layout.view_count_down_buttons, this, true)
        buttonOne = v.findViewById(R.id.iv_button_one)
        buttonTwo = v.findViewById(R.id.iv_button_two)
        buttonOne.setImageResource(R.drawable.ic_vector_work)
        buttonTwo.setImageResource(R.drawable.ic_vector_break)
        // These first listeners are replaced the first time setCurrentState selects a layout.
        buttonOne.setOnClickListener { listener?.onStartWork() }
        buttonTwo.setOnClickListener { listener?.onStartBreak() }
    }


    interface CountDownListener {
        /**
         * 继续上次未完成的工作/休息
         */
        fun onResume()

        /**
         * 开始倒计时
         */
        fun onStartWork()

        /**
         * 开始长休息
         */
        fun onStartLongBreak()

        /**
         * 开始休息
         */
        fun onStartBreak()

        /**
         * 暂停计时
         */
        fun onPause()

        /**
         * 停止计时
         */
        fun onStop()
    }

}
