/*
 * A square countdown widget that stacks a time label, a progress ring (CircleView) and a
 * work/break indicator image, all inflated from one layout. startCountdown shows the full time,
 * plays the ring's enter animation and slides the label down by its own height. When the ring
 * animation ends, the widget returns to idle and OnFinishListener is told. restoreTextPosition
 * slides the label back. The idle flag keeps these two animated runs from overlapping. While a
 * timer runs, the owner calls updateProgress with the seconds left and the total in milliseconds
 * to refresh the label and the arc.
 */
package com.velbetro.timemaster.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.CountDownTimer
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.xfanteam.xuanguanzs.R

import kotlin.math.min

/**
 * 倒计时环形 TextView
 */
class CircleTimeTextView @JvmOverloads constructor(context: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private var fanCircleTextViewListener: OnFinishListener? = null
    private var timeText: TextView
    private var countDownTimer: CountDownTimer? = null
    private var circleView: CircleView
    private var indicatorView: ImageView
    /**
     * Total duration in milliseconds. The default of 1,800,000 ms is 1800 seconds, which
     * startCountdown shows as 30:00.
     */
    private var totalTime: Long = 1_800_000
    /**
     * True when no enter or restore run is in progress; while it is false, both startCountdown and
     * restoreTextPosition return without doing anything.
     */
    private var idle = true

    init {
        // With attachToRoot set to true, the returned view is this FrameLayout, so the lookups
        // below search its inflated children. The label starts at formatElapsedTime(0), which is
        // 00:00.
        val v: View = LayoutInflater.from(context).inflate(R.layout.view_fan_circle_text_view, this, true)
        timeText = v.findViewById(R.id.tv_count_down_time)
        timeText.text = DateUtils.formatElapsedTime(0)
        circleView = v.findViewById(R.id.fan_circle_view)
        indicatorView = v.findViewById(R.id.iv_indicator)
    }

    fun setFanCircleTextViewListener(fanCircleTextViewListener: OnFinishListener) {
        this.fanCircleTextViewListener = fanCircleTextViewListener
    }

    fun setTotalTime(totalTime: Long) {
        this.totalTime = totalTime
    }

    /**
     * 开始倒计时
     */
    fun startCountdown() {
        // A second call made during the ring animation is ignored until the ring's end callback
        // sets idle back to true.
        if (idle) {
            idle = false
            countDownTimer?.cancel()
            // Integer division drops any part of a second, so 1,500 ms becomes 1 and shows as
            // 00:01.
            val start = totalTime / 1000
            timeText.text = DateUtils.formatElapsedTime(start)
            // Each start installs a new listener on the ring, replacing the one from the previous
            // start.
            circleView.setEnterAnimationListener(object : CircleView.OnEnterAnimationListener{
                override fun onFinished() {
                    idle = true
                    fanCircleTextViewListener?.onFinished()
                }
            })
            circleView.startEnterAnimation()
            // The label moves down by its current height. Before the first layout its height is 0,
            // so it does not move.
            timeText.animate()
                    .translationY(timeText.height.toFloat())
                    .setDuration(1500)
                    .start()
        }
    }

    /**
     * Clears the arc, the indicator and the label back to 00:00. It does not move the label or
     * change the idle flag.
     */
    fun reset() {
        circleView.setSweepAngle(0f)
        indicatorView.setImageDrawable(null)
        timeText.text = DateUtils.formatElapsedTime(0)
    }

    /**
     * Children are measured by super with the incoming specs, and then this view is forced square
     * on the smaller side, e.g. 1080 by 1500 gives 1080 by 1080.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        val length = min(parentWidth, parentHeight)
        setMeasuredDimension(length, length)
    }

    fun setIndicator(indicator: IndicatorType) {
        when (indicator) {
            IndicatorType.Work -> indicatorView.setImageResource(R.drawable.ic_vector_work_indicator)
            IndicatorType.Break -> indicatorView.setImageResource(R.drawable.ic_vector_break_indicator)
            // Idl clears the image, the same way reset does.
            IndicatorType.Idl -> indicatorView.setImageDrawable(null)
        }
    }

    /**
     * Animates the label back to its resting position over 500 ms, and only while idle. The end
     * listener restores idle.
     */
    fun restoreTextPosition() {
        if (idle) {
            idle = false
            timeText.animate()
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            idle = true
                        }
                    })
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .translationY(0f)
                    .setDuration(500)
                    .start()
        }

    }

    fun updateProgress(leftSeconds: Long, total: Long) {
        // Storing total here means the next startCountdown shows this duration instead of the one
        // from setTotalTime.
        totalTime = total
        timeText.text = DateUtils.formatElapsedTime(leftSeconds)
        // Angle is leftSeconds * 1000 / total * 360, e.g. 900 and 1_800_000 give 180 degrees; a
        // total of 0 divides by zero and yields an infinite or NaN angle.
        circleView.setSweepAngle(leftSeconds.toFloat() * 1000 / total.toFloat() * 360f)
    }

    /**
     * Sets the same offset that startCountdown animates to, but at once and without touching the
     * idle flag; useful when restoring the view in an already running state.
     */
    fun setTextLowered(lowered: Boolean) {
        if (lowered) {
            timeText.translationY = timeText.height.toFloat()
        } else {
            timeText.translationY = 0f
        }
    }


    /**
     * Declared as a fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface OnFinishListener {
        fun onFinished()
    }

    enum class IndicatorType {
        Work, Break, Idl
    }
}
