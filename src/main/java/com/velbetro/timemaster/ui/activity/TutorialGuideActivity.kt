/*
 * Runs a seven-page onboarding pager with back and next arrows. One counter, currentPage, is
 * shared by the page-change listener, the arrow click listener and the back button, so swipes and
 * arrow taps stay in step. Reaching position 6 turns the next arrow into a tick, and tapping it
 * there clears the guide flag in preferences, opens MainActivity and closes this screen. The
 * nested adapter inflates each page on demand and keeps it by position so it can be removed again.
 */
package com.velbetro.timemaster.ui.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import com.xfanteam.xuanguanzs.R

import app.prefs.AppPreferences

import java.util.LinkedHashMap

class TutorialGuideActivity : BaseActivity() {

    private lateinit var viewPager: ViewPager
    private lateinit var preImageView: ImageView
    private lateinit var rightImageView: ImageView

    /**
     * Index of the page on screen; swipes update it through onPageSelected, and arrow taps set it
     * before moving the pager.
     */
    private var currentPage: Int = 0

    private fun initViewPager() {
        viewPager = findViewById(R.id.view_pager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Swipes and programmatic moves both land here, so the arrow icons follow the selected
            // page: moving from 5 to 6 shows the tick and keeps the back arrow visible, while
            // moving to 0 hides the back arrow.
            override fun onPageSelected(position: Int) {
                currentPage = position
                if (checkLastPage(position)) {
                    rightImageView.setImageResource(R.drawable.ic_vector_tick)
                } else {
                    rightImageView.setImageResource(R.drawable.ic_vector_right_arrow)
                }
                preImageView.visibility = if (checkFirstPage(position)) View.GONE else View.VISIBLE
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        viewPager.adapter = GuidePagerAdapter()
        val indicatorView = findViewById<DotsIndicator>(R.id.dots_indicator)
        indicatorView.setViewPager(viewPager)
    }

    private fun checkFirstPage(position: Int): Boolean {
        return position == 0
    }

    /**
     * Back steps one page left instead of leaving; on page 0 nothing happens, because the
     * superclass method is not called.
     */
    override fun onBackPressed() {
        if (currentPage != 0) {
            // Move to previous page on the click of back button
            currentPage--
            viewPager.currentItem = currentPage
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        preImageView = findViewById(R.id.iv_pre)
        preImageView.setOnClickListener(navClickListener)
        rightImageView = findViewById(R.id.iv_next)
        rightImageView.setOnClickListener(navClickListener)
        // The arrow views are found before the pager is set up, because the page listener writes
        // to both lateinit fields.
        initViewPager()

    }

    /**
     * Created as a property, so it already exists when onCreate registers it; it reads viewPager
     * only on click, after initViewPager has assigned it.
     */
    private val navClickListener = View.OnClickListener { v ->
        val id = v?.id
        if (id == R.id.iv_pre) {
            // Decrements the shared counter before moving; from page 3 it becomes 2 and the pager
            // follows.
            viewPager.currentItem = --currentPage
        } else if (id == R.id.iv_next) {
            // On the last page the next arrow completes the guide: the flag is stored, the main
            // screen is opened, then the activity closes.
            if (checkLastPage(currentPage)) {
                AppPreferences.getInstance(this@TutorialGuideActivity)
                        .shouldShowTutorialGuide = false
                MainActivity.start(this@TutorialGuideActivity)
                finish()
            } else
                viewPager.currentItem = ++currentPage
        }
    }

    /**
     * Must equal getCount() - 1 (7 pages, positions 0 to 6); changing the page count without this
     * value would move the tick and the finish action.
     */
    private fun checkLastPage(position: Int): Boolean {
        return position == 6
    }

    /**
     * Builds each page view when the pager asks for it; the view itself is returned as the page
     * object, so isViewFromObject can match it by equality.
     */
    private class GuidePagerAdapter : PagerAdapter() {

        /**
         * Holds the view added for each position so destroyItem can remove exactly that view from
         * the container.
         */
        private val pageViews = LinkedHashMap<Int, View>()

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = when (position) {
                // Six positions share one layout and differ only in icon and text; position 5 gets
                // its own layout.
                0, 1, 2, 3, 4, 6 -> {
                    val pageView = LayoutInflater.from(container.context).inflate(R.layout.pager_item_common_guide, container, false)
                    val indicatorView = pageView.findViewById<ImageView>(R.id.iv_indicator)
                    val contentTitleView = pageView.findViewById<TextView>(R.id.tv_title)
                    val contentView = pageView.findViewById<TextView>(R.id.tv_content)
                    when (position) {
                        0 -> {
                            indicatorView.setImageResource(R.drawable.ic_vector_work_indicator)
                            contentTitleView.setText(R.string.title_work_smarter)
                            val context = container.context
                            // The content string takes the app name as a format argument, as does
                            // the one on page 6.
                            contentView.text = context.getString(R.string.content_work_smarter, context.getString(R.string.app_name))
                        }
                        1 -> {
                            indicatorView.setImageResource(R.drawable.ic_vector_work_indicator)
                            contentTitleView.setText(R.string.title_first_step)
                            contentView.setText(R.string.content_first_step)
                        }
                        2 -> {
                            indicatorView.setImageResource(R.drawable.ic_vector_break_indicator)
                            contentTitleView.setText(R.string.title_second_step)
                            contentView.setText(R.string.content_second_step)
                        }
                        3 -> {
                            indicatorView.setImageResource(R.drawable.ic_vector_break_indicator)
                            contentTitleView.setText(R.string.title_have_a_long_break)
                            contentView.setText(R.string.content_have_a_long_break)
                        }
                        4 -> {
                            indicatorView.setImageResource(R.drawable.ic_vector_setting)
                            contentTitleView.setText(R.string.title_customizable)
                            contentView.setText(R.string.content_customizable)
                        }
                        6 -> {
                            indicatorView.setImageResource(R.drawable.ic_vector_tip)
                            contentTitleView.setText(R.string.title_important)
                            val context = container.context
                            contentView.text = context.getString(R.string.content_important, context.getString(R.string.app_name))
                        }
                    }
                    pageView
                }
                5 -> LayoutInflater.from(container.context).inflate(R.layout.pager_item_how_to_use, container, false)
                else -> {
                    // Reachable only if getCount() grows past the positions handled here.
                    throw IllegalStateException("Unexpected position: $position")
                }
            }
            pageViews[position] = view
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(pageViews[position])
            // Dropped from the map after removal, so a later instantiateItem for this position
            // stores a fresh view.
            pageViews.remove(position)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun getCount(): Int {
            return 7
        }
    }
}
