/*
 * Drives several secondary screens under Robolectric and checks what each one leaves behind:
 * stored preferences, notification channels, started intents, the clipboard and visible text. Each
 * test builds its activity with Robolectric.buildActivity(...).setup(), advances the main looper
 * through the inherited idle helper, and reads launched intents through nextStartedActivity. The
 * app and prefs fields come from AppTest and are shared by every test. The ringtone test installs
 * a fake media provider before its activity is built, and the upgrade test reruns app.onCreate
 * once for each stored version.
 */
package com.velbetro.timemaster.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.velbetro.timemaster.AppTest
import com.velbetro.timemaster.ui.activity.AboutActivity
import com.velbetro.timemaster.ui.activity.CetRedPacketActivity
import com.velbetro.timemaster.ui.activity.ChooseNotificationRingtoneActivity
import com.velbetro.timemaster.ui.activity.HowToUseActivity
import com.velbetro.timemaster.ui.activity.PrivacyPolicyActivity
import com.velbetro.timemaster.ui.activity.SettingActivity
import com.velbetro.timemaster.ui.activity.TroubleshootingActivity
import com.xfanteam.xuanguanzs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class OtherScreensTest : AppTest() {

    /** The device's notification sounds, as the media provider lists them. */
    class RingtoneProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only the internal audio URI gets rows, ids 1 and 2. Any other URI, such as the external
         * volume, gets an empty cursor with the same four columns, so the chooser's list totals
         * exactly two.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
                MatrixCursor(arrayOf("_id", "title", "uri", "title_key")).apply {
                    if (uri == MediaStore.Audio.Media.INTERNAL_CONTENT_URI) {
                        addRow(arrayOf(1, "Bell", uri.toString(), "bell"))
                        addRow(arrayOf(2, "Chime", uri.toString(), "chime"))
                    }
                }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun ringtoneChooserSavesTheTappedRingtoneForBreaks() {
        // The provider is registered under the media authority before the activity is built, so
        // the chooser's first query already reaches RingtoneProvider.
        Robolectric.setupContentProvider(RingtoneProvider::class.java, MediaStore.AUTHORITY)
        // Purpose 2 is the case whose choice the assertions below find in the break-done
        // preferences, while the work-done ones stay null.
        val intent = Intent(app, ChooseNotificationRingtoneActivity::class.java).putExtra("purpose", 2)
        val chooser = Robolectric.buildActivity(ChooseNotificationRingtoneActivity::class.java, intent).setup().get()
        // Sleeping lets work on other threads finish, and each idle runs what that work posted.
        // Twenty rounds give the list roughly two seconds to fill.
        repeat(20) { Thread.sleep(50); idle(50) }
        val list = chooser.findViewById<RecyclerView>(R.id.rv_notification_ringtone)
        // Robolectric does not lay views out by itself. Measuring and laying the list out in a
        // 1000 by 1000 box creates the view holders that findViewHolderForAdapterPosition reads.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        assertEquals(2, list.adapter!!.itemCount)
        // Position 1 is the second row, Chime, in the order the provider returns.
        val chime = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Chime", chime.findViewById<TextView>(R.id.tv_title).text)

        val previews = AtomicInteger()
        // Each MediaPlayer created counts as one preview, so the tap must create exactly one.
        ShadowMediaPlayer.setCreateListener { _, _ -> previews.incrementAndGet() }
        chime.performClick()
        idle()
        // This sleeps 50 ms at a time, up to 20 times, only while no player has been made yet;
        // once the count rises, the remaining rounds do nothing.
        repeat(20) { if (previews.get() == 0) Thread.sleep(50) }
        assertEquals(1, previews.get())
        val uri = "content://media/internal/audio/media/2"
        assertEquals("Chime", prefs.breakDoneNotificationRingtoneName)
        assertEquals(uri, prefs.breakDoneNotificationRingtoneUri)
        assertNull(prefs.workDoneNotificationRingtoneName)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The break channel id is a fixed prefix with the ringtone URI appended, so the chosen
        // sound gets its own channel whose sound is that URI.
        assertEquals(Uri.parse(uri), manager.getNotificationChannel("com.xfanteam.brainfocus.v1_break_important$uri").sound)

        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Each setting row holds its own tv_value, so the lookup starts from the row's view to
        // tell rows apart.
        fun shown(id: Int) = settings.findViewById<View>(id).findViewById<TextView>(R.id.tv_value).text
        assertEquals("Chime", shown(R.id.tvt_break_done_ringtone))
        // With its name preference still null, the work-done row shows the default label.
        assertEquals(app.getString(R.string.str_default), shown(R.id.tvt_work_done_ringtone))
    }

    @Test
    fun aboutShowsTheVersionAndOpensRateMailPolicyAndTroubleshooting() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("1.6.2", about.findViewById<TextView>(R.id.tv_version_name).text)

        about.findViewById<View>(R.id.tv_rate_us).performClick()
        // A dialog fragment is committed asynchronously, so the looper is idled before looking it
        // up by tag.
        idle()
        assertNotNull(about.supportFragmentManager.findFragmentByTag("RateStarsDialogFragment"))

        about.findViewById<View>(R.id.tv_mail_us).performClick()
        // The mail intent arrives wrapped in a chooser, so the SENDTO intent is read from its
        // EXTRA_INTENT.
        val mail = nextStartedActivity()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The subject carries today's date as yyyy/MM/dd, so the test formats the current date the
        // same way.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains(SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Date())))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body holds device details built from Build and the default Locale, each checked only
        // as a substring.
        assertTrue(body.contains("Platform: " + Build.VERSION.RELEASE + "@" + Build.MODEL))
        assertTrue(body.contains("Language: " + Locale.getDefault().language + "_" + Locale.getDefault().country))

        about.findViewById<View>(R.id.tv_privacy_policy).performClick()
        val policyIntent = nextStartedActivity()!!
        // Robolectric records the intent without starting it, so the intent is fed into a new
        // PrivacyPolicyActivity to see what that screen loads.
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, policyIntent).setup().get()
        val web = policy.findViewById<WebView>(R.id.web_view)
        assertEquals("https://docs.example/privacypolicy.html", shadowOf(web).lastLoadedUrl)
        // The shadow WebView never finishes a load on its own, so onPageFinished is called by hand
        // to reach the code that hides the spinner.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, policy.findViewById<View>(R.id.progress_circular).visibility)

        about.findViewById<View>(R.id.tv_troubleshooting).performClick()
        val help = Robolectric.buildActivity(TroubleshootingActivity::class.java, nextStartedActivity()).setup().get()
        val appName = app.getString(R.string.app_name)
        // Both strings are formatted with the app name, and the detail text uses it twice.
        assertEquals(app.getString(R.string.time_master_not_working, appName), help.findViewById<TextView>(R.id.tv_description_title).text)
        assertEquals(app.getString(R.string.troubleshooting_detail, appName, appName), help.findViewById<TextView>(R.id.tv_description_content).text)
    }

    @Test
    fun howToUseShowsItsHelpAndTheBackArrowClosesIt() {
        val howTo = Robolectric.buildActivity(HowToUseActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.title_how_to_use), howTo.supportActionBar!!.title)
        val found = ArrayList<View>()
        // This collects views under the content root whose text matches the resume label; exactly
        // one must be found.
        howTo.findViewById<View>(android.R.id.content).findViewsWithText(found, app.getString(R.string.btn_resume), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, found.size)
        // android.R.id.home is the action bar's up arrow, and selecting it must finish the screen.
        shadowOf(howTo).clickMenuItem(android.R.id.home)
        assertTrue(howTo.isFinishing)
    }

    @Test
    fun redPacketCopiesTheCodeAndOpensAlipayAndDonateSendsItsQrIntent() {
        val activity = Robolectric.buildActivity(CetRedPacketActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // Tab titles are compared in order, so swapping the two pages would fail here.
        assertEquals(listOf(R.string.title_get_red_packet, R.string.title_donate).map { app.getString(it) },
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // With no handling app installed, the first tap only copies the code: the clipboard is
        // filled and no activity is started.
        activity.findViewById<View>(R.id.tv_collar_red_packet).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("YOUR_RED_PACKET_CODE", clipboard.primaryClip!!.getItemAt(0).text)
        assertNull(nextStartedActivity())

        val alipay = ComponentName("com.eg.android.AlipayGphone", "com.eg.android.AlipayGphone.Launcher")
        // Registering a launcher activity for that package makes the next tap on the same view
        // open it.
        shadowOf(app.packageManager).addActivityIfNotPresent(alipay)
        shadowOf(app.packageManager).addIntentFilterForActivity(alipay,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        activity.findViewById<View>(R.id.tv_collar_red_packet).performClick()
        assertEquals(alipay, nextStartedActivity()!!.component)

        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        // Switching to page 1 and idling for 1000 ms lets the donate page settle before its button
        // is looked up.
        idle(1000)
        activity.findViewById<View>(R.id.bt_donate).performClick()
        val donate = nextStartedActivity()!!
        assertEquals("alipayqr", donate.scheme)
        assertEquals("com.eg.android.AlipayGphone", donate.`package`)
        // With checkActivities(true), starting an intent that nothing resolves throws. Nothing
        // handles the alipayqr intent, so the second tap must absorb that failure and record no
        // start.
        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.bt_donate).performClick()
        assertNull(nextStartedActivity())
    }

    @Test
    fun upgradeStepsFollowTheStoredVersion() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each call stores an older version code, sets the tutorial flag again and adds an "old"
        // channel, then reruns app startup. Startup must end at the current version code, 30.
        fun upgradeFrom(version: Int) {
            prefs.setVersionCode(version)
            prefs.shouldShowTutorialGuide = true
            manager.createNotificationChannel(NotificationChannel("old", "old", NotificationManager.IMPORTANCE_LOW))
            app.onCreate()
            assertEquals(30, prefs.versionCode)
        }
        val store = app.getSharedPreferences("time_master", Context.MODE_PRIVATE)
        // Single-ringtone keys are written straight into the preference file, so the oldest
        // upgrade path has something to migrate.
        store.edit().putString("notification_ringtone_name", "Bell").putString("notification_ringtone_uri", "content://bell").commit()

        // Upgrading from 25 changes nothing here: the tutorial flag, the "old" channel and the
        // empty ringtone preferences all survive.
        upgradeFrom(25)
        assertTrue(prefs.shouldShowTutorialGuide)
        assertNotNull(manager.getNotificationChannel("old"))
        assertNull(prefs.workDoneNotificationRingtoneName)

        // From 21, the tutorial flag is cleared and the "old" channel is removed, but the stored
        // ringtone is still not copied.
        upgradeFrom(21)
        assertFalse(prefs.shouldShowTutorialGuide)
        assertNull(manager.getNotificationChannel("old"))
        assertNull(prefs.breakDoneNotificationRingtoneUri)

        // Only from 18 is the stored ringtone copied into both the work and break preferences, and
        // the previous version is kept under last_version_code.
        upgradeFrom(18)
        assertEquals("Bell", prefs.workDoneNotificationRingtoneName)
        assertEquals("content://bell", prefs.breakDoneNotificationRingtoneUri)
        assertEquals(18, store.getInt("last_version_code", 0))
    }
}
