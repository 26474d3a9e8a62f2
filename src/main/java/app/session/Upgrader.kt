/*
 * Runs one-time migrations on a version change, first saving the previous and current version
 * codes. Each block runs when the previous code is below its threshold, so they add up: upgrading
 * from 17 runs all four blocks, and from 20 only the last two.
 */
package app.session

import android.app.Application
import app.prefs.AppPreferences

class Upgrader {

    fun upgrade(application: Application, versionCodeBefore: Int, versionCodeNow: Int) {
        val appPreferences = AppPreferences.getInstance(application)
        appPreferences.setLastVersionCode(versionCodeBefore)
        appPreferences.setVersionCode(versionCodeNow)

        if (versionCodeBefore < 18) {
            TimerNotifier().cancelNotifications(application)
        }

        // delete the old important channel & copy the old ringtone settings
        // to the work and break ringtone settings
        if (versionCodeBefore < 19) {
            // Copies the single ringtone URI and name into both the work and break settings; an
            // unset value leaves those settings untouched.
            TimerNotifier().cancelImportantNotification(application)
            val ringtoneUri = appPreferences.notificationRingtoneUri
            if (ringtoneUri != null) {
                appPreferences.setWorkDoneNotificationRingtoneUri(ringtoneUri)
                appPreferences.setBreakDoneNotificationRingtoneUri(ringtoneUri)
            }
            val ringtoneName = appPreferences.notificationRingtoneName
            if (ringtoneName != null) {
                appPreferences.setWorkDoneNotificationRingtoneName(ringtoneName)
                appPreferences.setBreakDoneNotificationRingtoneName(ringtoneName)
            }
        }

        // delete all notification channels
        if (versionCodeBefore < 22) {
            // Clears every channel, so createChannels must run before the next notification can
            // post.
            TimerNotifier().deleteAllChannels(application)
        }

        if (versionCodeBefore < 25) {
            appPreferences.shouldShowTutorialGuide = false
        }
    }

}
