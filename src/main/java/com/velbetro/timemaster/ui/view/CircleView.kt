/*
 * A stroked progress ring: a full background circle with an arc drawn clockwise from the top, over
 * sweepAngle degrees. Colours, stroke width and enter-animation duration come from the CircleView
 * styleable, with defaults in code. onMeasure makes the view square and records the diameter.
 * onSizeChanged derives the radius and the arc bounds around a centred origin, which onDraw relies
 * on. startEnterAnimation sweeps the arc from 0 to 360 degrees through setSweepAngle, then calls
 * OnEnterAnimationListener.
 */
package com.velbetro.timemaster.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import com.xfanteam.xuanguanzs.R

import kotlin.math.min

/**
 * 倒计时进度环
 */
class CircleView : View {
    private lateinit var mPaint: Paint
    private var backgroundColor: Int = -1
    private var progressColor: Int = -1
    private var strokeWidth: Float = 20.0f
    private lateinit var mRectF: RectF
    private var radius: Float = 0F
    private var diameter: Int = 0
    /**
     * Stays 1500 ms when the view is built without attributes. When attributes are given but
     * circleDuration is missing, initAttributes uses 2000 instead.
     */
    private var enterAnimationDuration: Int = 1500

    private var sweepAngle = 0f

    private var enterAnimationListener: OnEnterAnimationListener? = null

    /**
     * Only this constructor passes null attributes, so it keeps the field defaults for stroke
     * width and duration.
     */
    constructor(context: Context) : super(context) {
        initAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs)
    }

    /**
     * Any value is stored as it is and a redraw is scheduled. Positive angles run clockwise, 360
     * closes the ring and 0 draws no arc.
     */
    fun setSweepAngle(sweepAngle: Float) {
        this.sweepAngle = sweepAngle
        invalidate()
    }

    fun setEnterAnimationListener(listener: OnEnterAnimationListener) {
        enterAnimationListener = listener
    }

    /**
     * Moves the origin to the centre using the diameter from onMeasure, so the circle and mRectF,
     * both built around (0, 0), end up centred.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.translate((diameter / 2).toFloat(), (diameter / 2).toFloat())
        canvas?.save()
        mPaint.color = backgroundColor
        // Because the paint style is STROKE, this draws a ring-shaped track, not a filled disc.
        canvas?.drawCircle(0f, 0f, radius, mPaint)
        mPaint.color = progressColor
        // On the Android canvas, 270 degrees points to the top, so progress starts at twelve
        // o'clock. useCenter is false, so only the arc is stroked.
        canvas?.drawArc(mRectF, 270F, sweepAngle,
                false, mPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        diameter = min(parentWidth, parentHeight)
        setMeasuredDimension(diameter, diameter)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The radius is inset by half the stroke so the stroke stays inside the view. For example,
        // w = 600 and stroke 20 give a radius of 290, whose outer edge reaches 300, half of w.
        radius = (w - strokeWidth) / 2
        mRectF = RectF(-radius, -radius, radius, radius)

    }

    /**
     * Defaults are assigned first, so they also apply when attrs is null. The typed array is
     * recycled once it has been read.
     */
    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        progressColor = Color.parseColor("#FF4081")
        backgroundColor = Color.parseColor("#9d9898")

        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleView)
            progressColor = typedArray.getColor(R.styleable.CircleView_circleProgressColor, Color.parseColor("#FF4081"))
            backgroundColor = typedArray.getColor(R.styleable.CircleView_circleBackgroundColor, Color.parseColor
            ("#9d9898"))
            // getDimension returns pixels already converted from the XML unit.
            strokeWidth = typedArray.getDimension(R.styleable.CircleView_circleStrokeWidth, 20F)
            enterAnimationDuration = typedArray.getInt(R.styleable.CircleView_circleDuration, 2000)
            typedArray.recycle()
        }

        // The paint is built after the attributes are read, so it uses the final stroke width.
        mPaint = Paint()
        mPaint.isAntiAlias = true
        mPaint.strokeWidth = strokeWidth
        mPaint.style = Paint.Style.STROKE
    }

    /**
     * Each call creates and starts a new animator. The listener is read when the animation ends,
     * so a listener set after the start still receives the callback.
     */
    fun startEnterAnimation() {
        val valueAnimator = ValueAnimator.ofFloat(0f, 360f)
        valueAnimator.interpolator = AccelerateDecelerateInterpolator()
        valueAnimator.duration = enterAnimationDuration.toLong()
        // The cast to Float holds because the animator was created with ofFloat.
        valueAnimator.addUpdateListener { animation -> setSweepAngle(animation.animatedValue as Float) }
        valueAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                enterAnimationListener?.onFinished()
            }
        })
        valueAnimator.start()
    }

    interface OnEnterAnimationListener {
        fun onFinished()
    }
}
