/*
 * Lists the device's notification sounds for a picker, previews one sound at a time, and saves the
 * sound chosen for the end of a work or break session. loadRingtones reads the sounds on a worker
 * thread and publishes them through ringtones. playRingtone and stopRingtone share currentRingtone
 * under the view model's lock. The two setters swap the notification channel for its session type,
 * so the new sound is used by notifications built afterwards.
 */
package app.ringtone

import android.app.Application
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.prefs.AppPreferences
import app.session.TimerNotifier
import app.session.TimerNotifier.ChannelType
import app.timer.NotificationRingtone
import kotlin.concurrent.thread

class RingtoneViewModel(application: Application) : AndroidViewModel(application) {
    private val ringtoneList = MutableLiveData<List<NotificationRingtone>>()
    private val ringtoneManager = RingtoneManager(application)
    private val notificationController = TimerNotifier()
    private var currentRingtone: Ringtone? = null

    init {
        // The type must be set before the cursor is read, so that the cursor lists only
        // notification sounds.
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION)
    }

    fun loadRingtones() {
        thread {
            // The cursor is queried off the main thread, which is why the result is sent with
            // postValue rather than setValue.
            val ringtoneCursor = ringtoneManager.cursor
            val list: MutableList<NotificationRingtone> = mutableListOf()
            if (ringtoneCursor.moveToFirst()) {
                // i follows the cursor position, so getRingtoneUri(i) matches the row just read;
                // for example, the third row gives i = 2.
                var i = 0
                do {
                    val title = ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
                    val uri = ringtoneManager.getRingtoneUri(i++).toString()
                    list.add(NotificationRingtone(title, uri))
                } while (ringtoneCursor.moveToNext())
            }
            // If the cursor has no rows, an empty list is posted.
            ringtoneList.postValue(list)
        }
    }

    val ringtones: LiveData<List<NotificationRingtone>>
        get() = ringtoneList

    fun stopRingtone() {
        // Takes the same lock as playRingtone, so a stop cannot interleave with a preview being
        // replaced.
        synchronized(this) { currentRingtone?.stop() }
    }

    fun setBreakRingtone(ringtone: NotificationRingtone?) {
        val context = getApplication<Application>()
        if (ringtone != null) {
            // deleteChannel gets the URI saved before this call, so it must run before the
            // preference setters overwrite it. A null choice changes nothing.
            notificationController.deleteChannel(context, ChannelType.Break,
                    AppPreferences.getInstance(context).breakDoneNotificationRingtoneUri)
            AppPreferences.getInstance(getApplication()).setBreakDoneNotificationRingtoneName(ringtone.name)
            AppPreferences.getInstance(getApplication()).setBreakDoneNotificationRingtoneUri(ringtone.uri)
            notificationController.createChannels(context)
        }
    }

    fun setWorkRingtone(ringtone: NotificationRingtone?) {
        val context = getApplication<Application>()
        if (ringtone != null) {
            notificationController.deleteChannel(context, ChannelType.Work,
                    AppPreferences.getInstance(context).workDoneNotificationRingtoneUri)
            AppPreferences.getInstance(getApplication()).setWorkDoneNotificationRingtoneName(ringtone.name)
            AppPreferences.getInstance(getApplication()).setWorkDoneNotificationRingtoneUri(ringtone.uri)
            notificationController.createChannels(context)
        }
    }

    fun playRingtone(ring: NotificationRingtone?) {
        // The previous ringtone is stopped before a new one is loaded, and again under the lock,
        // so previews that load at the same time do not overlap.
        currentRingtone?.stop()
        thread {
            synchronized(this) {
                currentRingtone?.stop()
                currentRingtone = RingtoneManager.getRingtone(getApplication(), Uri.parse(ring?.uri))
                currentRingtone?.play()
            }
        }
    }
}
