/*
 * Builds the countdown and session-end notifications and creates or deletes the channels they post
 * to. buildTickNotification is the entry point: an unfinished countdown gets a quiet notification
 * on the normal channel with pause or resume and stop actions, and a finished one goes to
 * buildEndNotification, which picks the work or break channel, the sound and the next-session
 * actions. Each action is a PendingIntent opening MainActivity with its own action string, and
 * tapping the notification opens MainActivity with no action. Posting, creating and deleting all
 * build channel ids through buildChannelId, so a posted notification lands on the channel
 * createChannels made.
 */
package app.session

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.prefs.AppPreferences
import app.timer.TimerState
import com.crashlytics.android.Crashlytics
import com.velbetro.timemaster.service.CountDownService
import com.velbetro.timemaster.ui.activity.MainActivity
import com.xfanteam.xuanguanzs.R

/**
 * Builds the timer notifications and manages their notification channels.
 */
class TimerNotifier {

    /**
     * Each action has its own request code and Intent action, so FLAG_UPDATE_CURRENT refreshes
     * only that action's PendingIntent and never replaces another one.
     */
    private fun addCancelAction(builder: NotificationCompat.Builder, context: Context) =
            PendingIntent.getActivity(context, 7,
                    Intent(context, MainActivity::class.java).apply {
                        action = "cancel"
                    }, PendingIntent.FLAG_UPDATE_CURRENT).let {
                builder.addAction(R.mipmap.ic_launcher, context.getString(R.string.btn_cancel), it)
            }

    private fun addStopAction(builder: NotificationCompat.Builder, context: Context) =
            PendingIntent.getActivity(context, 3,
                    Intent(context, MainActivity::class.java).apply {
                        action = "stop"
                    }, PendingIntent.FLAG_UPDATE_CURRENT).let {
                builder.addAction(R.mipmap.ic_launcher, context.getString(R.string.btn_stop), it)
            }

    private fun addWorkAction(builder: NotificationCompat.Builder, context: Context) =
            PendingIntent.getActivity(context, 4,
                    Intent(context, MainActivity::class.java).apply {
                        action = "work"
                    }, PendingIntent.FLAG_UPDATE_CURRENT).let {
                builder.addAction(R.mipmap.ic_launcher, context.getString(R.string.work), it)
            }

    private fun addBreakAction(builder: NotificationCompat.Builder, context: Context) =
            PendingIntent.getActivity(context, 5,
                    Intent(context, MainActivity::class.java).apply {
                        action = "break"
                    }, PendingIntent.FLAG_UPDATE_CURRENT).let {
                builder.addAction(R.mipmap.ic_launcher, context.getString(R.string.have_a_break), it)
            }

    private fun addLongBreakAction(builder: NotificationCompat.Builder, context: Context) =
            PendingIntent.getActivity(context, 6,
                    Intent(context, MainActivity::class.java).apply {
                        action = "long_break"
                    }, PendingIntent.FLAG_UPDATE_CURRENT).let {
                builder.addAction(R.mipmap.ic_launcher, context.getString(R.string.long_break), it)
            }

    // we provide a factory method to create our notification builder
    private fun createBuilder(context: Context, title: String, channelID: String = "com.xfanteam.brainfocus.v1_normal"): NotificationCompat.Builder = NotificationCompat.Builder(context, channelID).apply {
        // By default the builder uses the silent normal channel. PRIORITY_MIN and the null sound
        // apply only before Android O; from O on, the channel's importance and sound take their
        // place.
        setSmallIcon(R.drawable.ic_notification_small)
        setColor(ContextCompat.getColor(context, R.color.notification_main))
        setContentTitle(title)
        setSound(null)
        setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        priority = NotificationCompat.PRIORITY_MIN
    }

    /**
     * Uses request code 1 with no Intent action. The pause action shares that code but sets an
     * action, so the two stay separate PendingIntents.
     */
    private fun addContentIntent(context: Context, builder: NotificationCompat.Builder) {
        // every notification will has a content intent, we will launch activity if user click on notification
        builder.setContentIntent(PendingIntent.getActivity(context, 1, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
    }

    private fun addPauseAction(builder: NotificationCompat.Builder, context: Context) =
            PendingIntent.getActivity(context, 1,
                    Intent(context, MainActivity::class.java).apply {
                        action = "pause"
                    }, PendingIntent.FLAG_UPDATE_CURRENT).let {
                builder.addAction(R.mipmap.ic_launcher, context.getString(R.string.btn_pause), it)
            }

    private fun addResumeAction(builder: NotificationCompat.Builder, context: Context) =
            PendingIntent.getActivity(context, 2,
                    Intent(context, MainActivity::class.java).apply {
                        action = "resume"
                    }, PendingIntent.FLAG_UPDATE_CURRENT).let {
                builder.addAction(R.mipmap.ic_launcher, context.getString(R.string.btn_resume), it)
            }

    /**
     * Channel id for the given type, with the ringtone uri appended when it is set.
     */
    private fun buildChannelId(type: ChannelType, ringtone: String?): String = when (type) {
        // The ringtone URI is appended to the id, so each ringtone choice gets its own channel. An
        // app cannot change a channel's sound once it exists, so a new ringtone needs a new id.
        // deleteChannel removes the channel built for a given type and URI.
        ChannelType.Work -> if (ringtone != null) "com.xfanteam.brainfocus.v1_work_important" + ringtone else "com.xfanteam.brainfocus.v1_work_important"
        ChannelType.Break -> if (ringtone != null) "com.xfanteam.brainfocus.v1_break_important" + ringtone else "com.xfanteam.brainfocus.v1_break_important"
    }

    // channel id used by older versions, only needed to delete that channel
    private fun buildImportantChannelId(ringtone: String?) = if (ringtone != null) "com.xfanteam.brainfocus.v1_important" + ringtone else "com.xfanteam.brainfocus.v1_important"

    /**
     * With no suffix it returns the prefix unchanged; for example "ab" plus "/x" gives "ab/x".
     */
    private fun appendSuffix(prefix: String, suffix: String? = null): String = if (suffix != null) prefix + suffix else prefix

    /**
     * Builds the notification for the current timer state; timer state 5 means the countdown has finished.
     */
    fun buildTickNotification(context: Context, currentModeState: TimerState, timerState: Int, leftSeconds: Long, isAlarm: Boolean): Notification = if (timerState == CountDownService.STATUS_COMPLETE) buildEndNotification(context, currentModeState, isAlarm) else {
        // formatElapsedTime renders the remaining time, so 125 seconds shows as 02:05 and 3725
        // seconds as 1:02:05; Idl gets an empty title.
        val contentTitle = when (currentModeState) {
            TimerState.Work -> context.getString(R.string.work_time_left, DateUtils.formatElapsedTime(leftSeconds))
            TimerState.Break -> context.getString(R.string.break_time_left, DateUtils.formatElapsedTime(leftSeconds))
            TimerState.LongBreak -> context.getString(R.string.long_break_time_left, DateUtils.formatElapsedTime(leftSeconds))
            else -> ""
        }
        val notificationBuilder = createBuilder(context, contentTitle)
        addContentIntent(context, notificationBuilder)

        // Running and resumed countdowns get a pause action and a paused one gets resume. Any
        // other status adds no toggle, but stop is always added.
        when (timerState) {
            CountDownService.STATUS_RUNNING -> addPauseAction(notificationBuilder, context)
            CountDownService.STATUS_PAUSE -> addResumeAction(notificationBuilder, context)
            CountDownService.STATUS_RESUME -> addPauseAction(notificationBuilder, context)
        }
        addStopAction(notificationBuilder, context)
        notificationBuilder.build()
    }

    /**
     * Notification shown when the countdown has finished, offering the next session to the user.
     */
    private fun buildEndNotification(context: Context, currentModeState: TimerState, isAlarm: Boolean): Notification {
        // Stays null when isAlarm is false or when the chosen ringtone preference is unset.
        var notificationSound: String? = null
        val notificationBuilder: NotificationCompat.Builder =
                if (isAlarm) when (currentModeState) {
                    TimerState.Work -> {
                        notificationSound = AppPreferences.getInstance(context).workDoneNotificationRingtoneUri
                        createBuilder(context, context.getString(R.string.notification_work_end), buildChannelId(ChannelType.Work, AppPreferences.getInstance(context).workDoneNotificationRingtoneUri))
                    }
                    TimerState.Break,TimerState.LongBreak -> {
                        notificationSound = AppPreferences.getInstance(context).breakDoneNotificationRingtoneUri
                        createBuilder(context, context.getString(R.string.notification_break_end), buildChannelId(ChannelType.Break, AppPreferences.getInstance(context).breakDoneNotificationRingtoneUri))
                    }
                    else -> {
                        // Idl is logged to Crashlytics, then handled like the end of work but with
                        // a generic title.
                        Crashlytics.logException(IllegalStateException("Illegal count down finished notification, currentModeState: ${currentModeState.name}"))
                        notificationSound = AppPreferences.getInstance(context).workDoneNotificationRingtoneUri
                        createBuilder(context, context.getString(R.string.notification_content_count_down_finished), buildChannelId(ChannelType.Work, AppPreferences.getInstance(context).workDoneNotificationRingtoneUri))
                    }
                }
                else {
                    createBuilder(context, context.getString(R.string.notification_content_count_down_finished))
                }

        // A null ringtone falls back to the system default notification sound. This builder sound
        // is used only before channels exist.
        if (isAlarm) {
            if (notificationSound == null) {
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            }
            else {
                notificationBuilder.setSound(Uri.parse(notificationSound))
            }
        }

        addContentIntent(context, notificationBuilder)

        // Raised from the builder's PRIORITY_MIN so the end notification stands out before Android
        // O. setDefaults(0) requests no default sound, vibration or lights flags.
        notificationBuilder.priority = NotificationCompat.PRIORITY_MAX
        notificationBuilder.setDefaults(0)

        // Three actions are added: work; then long break when DurationCache.cycleCount equals the
        // setting (e.g. 4 and 4), otherwise break; then cancel. A count above the setting also
        // gives break.
        addWorkAction(notificationBuilder, context)
        // give user suggestion on long break
        if (AppPreferences.getInstance(context).workSessionsBeforeLongBreak == DurationCache.cycleCount) {
            addLongBreakAction(notificationBuilder, context)
        }
        else {
            addBreakAction(notificationBuilder, context)
        }
        addCancelAction(notificationBuilder, context)
        return notificationBuilder.build()
    }

    /**
     * Deletes the channels built by the earlier id scheme, with and without the current ringtone
     * suffix, plus the earlier normal channel.
     */
    fun cancelNotifications(context: Context) {
        // Reads notificationRingtoneUri because the earlier ids appended that URI.
        val ringtoneUri = AppPreferences.getInstance(context).notificationRingtoneUri
        // delete the channels created by older versions
        deleteChannelById(context, appendSuffix("com.xfanteam.brainfocusimportant"))
        deleteChannelById(context, appendSuffix("com.xfanteam.brainfocusimportant", ringtoneUri))
        deleteChannelById(context, "com.xfanteam.brainfocusnormal")
    }

    /**
     * Deletes only the channel whose id buildImportantChannelId builds from
     * notificationRingtoneUri.
     */
    fun cancelImportantNotification(context: Context) {
        deleteChannelById(context, buildImportantChannelId(AppPreferences.getInstance(context).notificationRingtoneUri))
    }

    /**
     * Deletes all notification channels of the app.
     */
    fun deleteAllChannels(context: Context) {
        // Does nothing below Android O, which has no channels. It removes every channel, including
        // the normal, work and break ones, so createChannels must run again before anything can
        // post to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (channel in notificationManager.notificationChannels) {
                notificationManager.deleteNotificationChannel(channel.id)
            }
        }
    }

    /**
     * TargetApi only silences lint; the SDK check inside is what guards older devices.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun createChannels(context: Context) {
        // Calling this again for an existing id keeps the sound, vibration and importance it was
        // first given. A changed ringtone therefore takes effect only through a new id from
        // buildChannelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // the countdown channel plays no sound and does not vibrate
            val normalChannel = NotificationChannel("com.xfanteam.brainfocus.v1_normal", context.getString(R.string.notification_channel_desc_timer, context.getString(R.string.app_name)), NotificationManager.IMPORTANCE_DEFAULT)
            // Keeps the countdown notification silent and still, even though IMPORTANCE_DEFAULT
            // would otherwise play a sound.
            normalChannel.setSound(null, null)
            normalChannel.enableVibration(false)

            notificationManager.createNotificationChannel(normalChannel)

            // one important channel for work end, one for break end
            createChannel(context, ChannelType.Work, notificationManager)
            createChannel(context, ChannelType.Break, notificationManager)
        }
    }

    /**
     * Has no SDK check of its own and is called only from inside the Android O check in
     * createChannels.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createChannel(context: Context, type: ChannelType, notificationManager: NotificationManager) {
        // The same preference feeds both the id and the sound, so the id matches what
        // buildEndNotification computes.
        val ringtoneUri: String? = when(type) {
            ChannelType.Work -> AppPreferences.getInstance(context).workDoneNotificationRingtoneUri
            ChannelType.Break -> AppPreferences.getInstance(context).breakDoneNotificationRingtoneUri
        }
        val channelId = buildChannelId(type, ringtoneUri)
        val description = when (type) {
            ChannelType.Work -> context.getString(R.string.notification_channel_desc_timer_work_completed, context.getString(R.string.app_name))
            ChannelType.Break -> context.getString(R.string.notification_channel_desc_timer_break_completed, context.getString(R.string.app_name))
        }
        NotificationChannel(channelId, description, NotificationManager.IMPORTANCE_HIGH).let {
            // An unset ringtone leaves the channel with the platform's default sound.
            if (ringtoneUri != null) {
                it.setSound(Uri.parse(ringtoneUri), null)
            }
            it.enableLights(true)
            it.enableVibration(true)
            notificationManager.createNotificationChannel(it)
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun deleteChannel(context: Context, type: ChannelType, ringtone: String?) {
        // Uses the same id scheme, so passing a previously stored ringtone URI deletes the channel
        // built for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.deleteNotificationChannel(buildChannelId(type, ringtone))
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun deleteChannelById(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.deleteNotificationChannel(channelId)
        }
    }

    /**
     * Each value maps to one high-importance channel; LongBreak endings share the Break channel.
     */
    enum class ChannelType {
        Work, // work end
        Break    // break end
    }
}
