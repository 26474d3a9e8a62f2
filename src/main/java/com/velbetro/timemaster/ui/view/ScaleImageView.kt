/*
 * An image view that animates its scale to 1.2 over 100 ms when touched down, and back to 1 over
 * 500 ms on release or cancel. Every event is still handed to super, so click and long-click
 * handling stay unchanged.
 */
package com.velbetro.timemaster.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatImageView

/**
 * 按下时放大、松开或取消后复原的 ImageView
 */
class ScaleImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event gives a null action, which matches no branch. The event is then passed to
        // super as it is.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                animate().apply {
                    scaleX(1.2f)
                    scaleY(1.2f)
                    duration = 100
                }.start()
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                animate().apply {
                    scaleX(1f)
                    scaleY(1f)
                    duration = 500
                }.start()
            }
        }
        // Returning the result from super keeps click handling and whether the event is consumed
        // the same as in a plain image view.
        return super.onTouchEvent(event)
    }
}
