/*
 * Hosts two pages in a ViewPager with matching tabs, under a toolbar titled for red packets.
 * initViews links the TabLayout to the pager and then attaches a PagerAdapter. The adapter maps
 * each position to a fragment and a tab title. It keeps a context only to read the title strings.
 */
package com.velbetro.timemaster.ui.activity

import android.content.Context
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.velbetro.timemaster.ui.fragment.DonateFragment
import com.velbetro.timemaster.ui.fragment.RedPacketFragment
import com.xfanteam.xuanguanzs.R

class CetRedPacketActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_donate)
        initViews()
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setTitle(R.string.title_get_red_packet)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun initViews() {
        setupToolbar()

        val tabLayout: TabLayout = findViewById(R.id.tab_layout)
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        // The tab layout is linked before the pager has an adapter; it builds its tabs once the
        // adapter on the next line is set, using getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
        // The adapter gets the application context, which it uses only for getString.
        viewPager.adapter = PagerAdapter(applicationContext, supportFragmentManager)
    }

    private class PagerAdapter(
            private val context: Context,
            fm: FragmentManager)
        : FragmentPagerAdapter(fm) {

        /**
         * The count is fixed, so only positions 0 and 1 are ever requested.
         */
        override fun getCount(): Int = 2

        /**
         * Position 0 is the red packet page and 1 the donate page; any other value also falls back
         * to a red packet page.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                1 -> DonateFragment()
                0 -> RedPacketFragment()
                else -> RedPacketFragment()
            }
        }

        /**
         * The titles follow the same position mapping as getItem, so each tab label matches its
         * page.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                1 -> context.getString(R.string.title_donate)
                0 -> context.getString(R.string.title_get_red_packet)
                else -> context.getString(R.string.title_get_red_packet)
            }
        }
    }
}
