package com.velbetro.timemaster.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import kotlin.math.min

/**
 * Work sessions of the current cycle: one mark per session before a long break, the finished ones
 * filled, the running one filled in the work colour.
 */
class WorkSessionIndicatorView @JvmOverloads constructor(context: Context,
                                                         attrs: AttributeSet? = null,
                                                         defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var doneSessions = 0
    private var totalSessions = 0
    private var workSessionRunning = false

    fun setWorkSessionRunning(running: Boolean) {
        workSessionRunning = running
        invalidate()
    }

    fun updateSessions(done: Int, total: Int) {
        doneSessions = done
        totalSessions = total
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no sessions nothing is drawn, which also keeps the slot width below from dividing
        // by zero.
        if (totalSessions <= 0) {
            return
        }
        // Marks share the width evenly, each a circle in the middle of its slot.
        val slot = width.toFloat() / totalSessions
        // The radius is a third of the smaller of slot width and view height, so each circle fits
        // its slot. For example, width 300, 3 sessions and height 60 give slot 100, radius 20 and
        // stroke about 6.7.
        val radius = min(slot, height.toFloat()) / 3
        paint.strokeWidth = radius / 3
        for (i in 0 until totalSessions) {
            // The running mark is the one just after the finished ones. If doneSessions is total
            // or more, no mark is running.
            val running = workSessionRunning && i == doneSessions
            paint.style = if (i < doneSessions || running) Paint.Style.FILL else Paint.Style.STROKE
            paint.color = if (running) Color.parseColor("#FF4081") else Color.WHITE
            canvas.drawCircle(slot * i + slot / 2, height / 2f, radius, paint)
        }
    }
}
