/*
 * Drives the tutorial guide and the settings screen by clicking real views under Robolectric. It
 * pages the guide to its end and on into the main screen, enters durations and session counts
 * through the settings dialogs and works the long-break switch with its warning dialogs. It also
 * checks the other switches and links, and the storage permission request made before the ringtone
 * chooser opens. The helpers find rows by id, fill in the newest dialog fragment's single text
 * field and press positive buttons. idle() runs the main looper after each step so that posted
 * work and fragment transactions finish before any check.
 */
package com.velbetro.timemaster.ui

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import app.session.DurationCache
import com.velbetro.timemaster.AppTest
import com.velbetro.timemaster.ui.activity.AboutActivity
import com.velbetro.timemaster.ui.activity.ChooseNotificationRingtoneActivity
import com.velbetro.timemaster.ui.activity.HowToUseActivity
import com.velbetro.timemaster.ui.activity.MainActivity
import com.velbetro.timemaster.ui.activity.SettingActivity
import com.velbetro.timemaster.ui.activity.TutorialGuideActivity
import com.xfanteam.xuanguanzs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GuideAndSettingsTest : AppTest() {

    /**
     * Gathers the text of every TextView below the group, depth first in child order; other views
     * add nothing. A ViewPager keeps the pages beside the current one laid out, so the list can
     * also hold a neighbour's text.
     */
    private fun ViewGroup.texts(): List<String> = (0 until childCount).flatMap {
        when (val child = getChildAt(it)) {
            is ViewGroup -> child.texts()
            is TextView -> listOf(child.text.toString())
            else -> emptyList()
        }
    }

    @Test
    fun tutorialGuideStepsThroughItsSevenPages() {
        val guide = Robolectric.buildActivity(TutorialGuideActivity::class.java).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.view_pager)
        val previous = guide.findViewById<ImageView>(R.id.iv_pre)
        val next = guide.findViewById<ImageView>(R.id.iv_next)
        val appName = app.getString(R.string.app_name)
        // Seven pages; the first shows the work-smarter text with the app name filled in, and its
        // previous button is hidden.
        assertEquals(7, pager.adapter!!.count)
        assertTrue(app.getString(R.string.content_work_smarter, appName) in pager.texts())
        assertEquals(View.GONE, previous.visibility)
        // Back on the first page leaves the pager at page 0.
        guide.onBackPressed()
        assertEquals(0, pager.currentItem)

        // Titles of pages 1 to 6 in order; after each next click, idle(1000) lets the page scroll
        // settle before its text is read.
        val titles = listOf(R.string.title_first_step, R.string.title_second_step, R.string.title_have_a_long_break,
                R.string.title_customizable, R.string.title_how_to_use, R.string.title_important)
        for (title in titles) {
            next.performClick()
            idle(1000)
            assertTrue(app.getString(title) in pager.texts())
        }
        // On the last page the next button turns into a tick and the previous button shows.
        assertTrue(app.getString(R.string.content_important, appName) in pager.texts())
        assertEquals(R.drawable.ic_vector_tick, shadowOf(next.drawable).createdFromResId)
        assertEquals(View.VISIBLE, previous.visibility)

        // From page 6, previous goes to 5 and back goes to 4, so back steps one page while the
        // pager is not on its first page.
        previous.performClick()
        guide.onBackPressed()
        assertEquals(4, pager.currentItem)
        // Jumping straight to the last page starts nothing; only the tick click turns off the
        // guide, opens MainActivity and finishes the guide.
        pager.currentItem = 6
        idle(1000)
        assertNull(nextStartedActivity())
        next.performClick()
        assertFalse(prefs.shouldShowTutorialGuide)
        assertEquals(MainActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertTrue(guide.isFinishing)
    }

    /**
     * Builds a new SettingActivity on each call, so a screen made after a change reads the current
     * state when it is created.
     */
    private fun openSettings() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    /**
     * Reads the tv_value text inside a settings row.
     */
    private fun SettingActivity.value(id: Int) = findViewById<View>(id).findViewById<TextView>(R.id.tv_value).text.toString()

    /**
     * Clicks the row and idles so the dialog fragment is shown. It then takes the last
     * DialogFragment added, types the text, presses the positive button and idles again so the
     * result is stored and shown.
     */
    private fun SettingActivity.enter(row: Int, text: String) {
        findViewById<View>(row).performClick()
        idle()
        val dialog = supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.et_time_duration)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Presses the positive button of the dialog fragment with this tag, then lets the looper run
     * the result.
     */
    private fun SettingActivity.confirm(tag: String) {
        ((supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun durationsAndSessionsAreSetThroughTheirDialogs() {
        // Long break is turned on first, because its two rows stay hidden while it is off.
        prefs.setLongBreak(true)
        val settings = openSettings()
        settings.enter(R.id.tvt_work_time_duration, "180")
        // Minutes are stored as milliseconds: 180 × 60 000 = 10 800 000. 180 is accepted, and so
        // are 0 for the break, 90 for the long break and 8 sessions.
        assertEquals(180 * 60000L, prefs.workTimeDuration)
        // The row shows the minutes followed by the minute unit string.
        assertEquals("180" + app.getString(R.string.minute_unit), settings.value(R.id.tvt_work_time_duration))
        settings.enter(R.id.tvt_break_time_duration, "0")
        assertEquals(0L, prefs.breakTimeDuration)
        settings.enter(R.id.tvt_long_break_duration, "90")
        assertEquals(90 * 60000L, prefs.longBreakDuration)
        settings.enter(R.id.tvt_work_sessions_before_long_break, "8")
        assertEquals(8, prefs.workSessionsBeforeLongBreak)
        assertEquals("8", settings.value(R.id.tvt_work_sessions_before_long_break))

        // Each value sits just past an accepted one: 181, 91, 0 for the long break and 9 sessions.
        // Each one brings up its own toast.
        for ((row, text, toast) in listOf(Triple(R.id.tvt_work_time_duration, "181", R.string.toast_invalid_work_time_duration),
                Triple(R.id.tvt_break_time_duration, "91", R.string.toast_invalid_break_time_duration),
                Triple(R.id.tvt_long_break_duration, "0", R.string.toast_invalid_long_break_time_duration),
                Triple(R.id.tvt_work_sessions_before_long_break, "9", R.string.toast_invalid_work_sessions))) {
            settings.enter(row, text)
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast())
        }
        // One session and an empty work field leave every stored value and the shown text as they
        // were.
        settings.enter(R.id.tvt_work_sessions_before_long_break, "1")
        settings.enter(R.id.tvt_work_time_duration, "")
        assertEquals(180 * 60000L, prefs.workTimeDuration)
        assertEquals(90 * 60000L, prefs.longBreakDuration)
        assertEquals(8, prefs.workSessionsBeforeLongBreak)
        assertEquals("180" + app.getString(R.string.minute_unit), settings.value(R.id.tvt_work_time_duration))
    }

    @Test
    fun longBreakSwitchShowsItsRowsAndWarnsWhileACycleRuns() {
        val settings = openSettings()
        val rows = listOf(R.id.tvt_long_break_duration, R.id.tvt_work_sessions_before_long_break).map { settings.findViewById<View>(it) }
        // Fresh preferences have long break off, so both of its rows are hidden.
        assertTrue(rows.all { it.visibility == View.GONE })
        settings.findViewById<View>(R.id.ts_long_break).performClick()
        assertTrue(prefs.isLongBreak)
        assertTrue(rows.all { it.visibility == View.VISIBLE })

        // a cycle of 2 of 3 sessions: fewer sessions lose it, more keep it
        DurationCache.cycleCount = 2
        // The warning dialog comes before any write, so the default of 3 still holds until it is
        // confirmed.
        settings.enter(R.id.tvt_work_sessions_before_long_break, "2")
        assertEquals(3, prefs.workSessionsBeforeLongBreak)
        settings.confirm("WorkSessionLostWarningDialogFragment")
        // Confirming stores the smaller count and sets the cycle back to 0.
        assertEquals(2, prefs.workSessionsBeforeLongBreak)
        assertEquals(0, DurationCache.cycleCount)
        DurationCache.cycleCount = 1
        // With 1 session done, raising the count to 4 is stored at once and the cycle count is
        // kept.
        settings.enter(R.id.tvt_work_sessions_before_long_break, "4")
        assertEquals(4, prefs.workSessionsBeforeLongBreak)
        assertEquals(1, DurationCache.cycleCount)

        // the switch turned on by the tap above now asks before turning off
        settings.findViewById<View>(R.id.ts_long_break).performClick()
        // The idle lets the warning dialog fragment show; the switch stays on until the warning is
        // confirmed.
        idle()
        assertTrue(prefs.isLongBreak)
        settings.confirm("DisableLongBreakWarningDialogFragment")
        assertFalse(prefs.isLongBreak)
        // Confirming turns long break off and clears the cycle.
        assertEquals(0, DurationCache.cycleCount)
    }

    @Test
    fun switchesStoreTheirValuesAndRowsOpenTheirScreens() {
        val settings = openSettings()
        // One click each flips every switch from its default: keep-screen-on and sound end off,
        // while ticking and turning off wifi end on.
        for (id in listOf(R.id.ts_keep_screen_on, R.id.ts_sound, R.id.ts_enable_ticking, R.id.ts_disable_wifi)) {
            settings.findViewById<View>(id).performClick()
        }
        assertFalse(prefs.isShouldKeepScreenOn)
        assertFalse(prefs.isNotificationSound)
        assertTrue(prefs.isTicking)
        assertTrue(prefs.isDisableWifiDuringWorkSession)

        settings.findViewById<View>(R.id.tvt_how_to_us).performClick()
        assertEquals(HowToUseActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        settings.findViewById<View>(R.id.tvt_about).performClick()
        assertEquals(AboutActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        // The red-packet row is hidden while no package with the checked name is installed.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.tvt_collar_red_packet).visibility)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        // The row's visibility is set when the screen is made, so a new settings screen is opened
        // after the install.
        assertEquals(View.VISIBLE, openSettings().findViewById<View>(R.id.tvt_collar_red_packet).visibility)
    }

    @Test
    fun ringtoneRowsAskForStorageFirst() {
        val settings = openSettings()
        // Without storage permission, the ringtone row asks for READ_EXTERNAL_STORAGE first;
        // Robolectric records that request as a started ACTION_REQUEST_PERMISSIONS activity.
        settings.findViewById<View>(R.id.tvt_break_done_ringtone).performClick()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStartedActivity()!!.action)
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(settings).lastRequestedPermission.requestedPermissions[0])
        // The grant is handed back by hand with request code 2; only then does the chooser open,
        // with purpose 2 for the break ringtone.
        settings.onRequestPermissionsResult(2, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val chooser = nextStartedActivity()!!
        assertEquals(ChooseNotificationRingtoneActivity::class.java.name, chooser.component!!.className)
        assertEquals(2, chooser.getIntExtra("purpose", 0))

        // With the permission already held, the work row goes straight to the chooser, with
        // purpose 1.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        settings.findViewById<View>(R.id.tvt_work_done_ringtone).performClick()
        assertEquals(1, nextStartedActivity()!!.getIntExtra("purpose", 0))
    }
}
