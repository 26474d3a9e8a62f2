/*
 * Provides the base star-rating prompt and leaves the title text and the handling of a rating to
 * subclasses. Each start plays a sweep across the stars. The animating flag set by that sweep
 * blocks submission until the sweep has ended and the bar has been cleared. The primary button
 * submits the rounded rating when it is above zero; otherwise it replays the sweep and shows a
 * hint. StarRatingListener swaps the face image and the message as the rating changes.
 */
package com.velbetro.timemaster.ui.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.xfanteam.xuanguanzs.R

abstract class RateUsDialog : DialogFragment() {

    private var ratingBar: RatingBar? = null
    /**
     * True from the first frame of a sweep until one second after it ends, and the primary button
     * ignores clicks during that time.
     */
    private var animating: Boolean = false

    // Sweeps the rating bar from one to five stars, then clears it a second after the last run.
    private fun playStarAnimation(repeatCount: Int) {
        // Each run steps through 1, 2, 3, 4, 5 over one second. With repeatCount 1 it plays twice,
        // so the stars are cleared about three seconds after the start.
        val valueAnimator = ValueAnimator.ofInt(1, 5)
        valueAnimator.duration = 1000
        // Sets the bar to the star count of the current frame, which calls StarRatingListener with
        // fromUser false.
        valueAnimator.addUpdateListener { animation ->
            ratingBar!!.rating = animation.animatedValue as Int * 1f
        }
        valueAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                animating = true
            }

            override fun onAnimationEnd(animation: Animator) {
                Handler().postDelayed({
                    if (ratingBar != null) {
                        // Setting the rating to zero makes StarRatingListener restore the default
                        // image and message.
                        ratingBar!!.rating = 0f
                    }
                    animating = false
                }, 1000)
            }
        })
        valueAnimator.interpolator = LinearInterpolator()
        valueAnimator.repeatCount = repeatCount
        valueAnimator.start()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the sweep replays each time the dialog becomes visible again.
        playStarAnimation(1)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = View.inflate(context, R.layout.dialog_view_rate_us, null)
        val ivExpression = view.findViewById<ImageView>(R.id.iv_expression)
        val btnPrimary = view.findViewById<Button>(R.id.btn_primary)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)

        ratingBar = view.findViewById(R.id.ratingBar)
        tvTitle.text = getString(R.string.dialog_title_rate_stars, getDialogTitle())
        ratingBar?.onRatingBarChangeListener = StarRatingListener(ivExpression, tvContent)
        btnPrimary.setOnClickListener {
            val context = activity ?: return@setOnClickListener
            if (animating) {
                return@setOnClickListener
            }
            // Math.round rounds half up, so 0.4 counts as not rated and 2.5 submits 3.
            val starValue = Math.round(ratingBar!!.rating)
            if (starValue > 0) {
                submitRating(starValue)
                dismiss()
            } else {
                // Plays one sweep with no repeat alongside the hint.
                playStarAnimation(0)
                Toast.makeText(context, R.string.toast_rate_stars_not_rated, Toast.LENGTH_LONG)
                    .show()
            }
        }
        view.findViewById<ImageView>(R.id.btn_cancel).setOnClickListener {
            onCancelClicked()
            // The dismiss call is skipped once the fragment is no longer attached to an activity.
            if (activity != null) {
                dismiss()
            }
        }
        return AlertDialog.Builder(context)
            .setView(view)
            .create()
    }

    protected abstract fun submitRating(starValue: Int)

    protected abstract fun getDialogTitle(): String

    protected fun onCancelClicked() {}

    class StarRatingListener(private val imageView: ImageView, private val textView: TextView) :
        RatingBar.OnRatingBarChangeListener {

        /**
         * Ratings from 1 to 5 always set the matching face but change the message only when the
         * user moved the bar, so the sweep leaves the text alone. A rating of 0 resets both the
         * image and the message whatever the source, and any other rounded value changes nothing.
         */
        override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
            val starValue = Math.round(rating)
            when (starValue) {
                5 -> {
                    imageView.setImageResource(R.drawable.img_vector_star5)
                    if (fromUser) {
                        textView.setText(R.string.dialog_msg_rate_stars_5_stars)
                    }
                }
                4 -> {
                    imageView.setImageResource(R.drawable.img_vector_star4)
                    if (fromUser) {
                        textView.setText(R.string.dialog_msg_rate_stars)
                    }
                }
                3 -> {
                    imageView.setImageResource(R.drawable.img_vector_star3)
                    if (fromUser) {
                        textView.setText(R.string.dialog_msg_rate_stars)
                    }
                }
                2 -> {
                    imageView.setImageResource(R.drawable.img_vector_star2)
                    if (fromUser) {
                        textView.setText(R.string.dialog_msg_rate_stars)
                    }
                }
                1 -> {
                    imageView.setImageResource(R.drawable.img_vector_star1)
                    if (fromUser) {
                        textView.setText(R.string.dialog_msg_rate_stars)
                    }
                }
                0 -> {
                    imageView.setImageResource(R.drawable.img_rate_default)
                    textView.setText(R.string.dialog_msg_rate_stars)
                }
            }
        }
    }
}
