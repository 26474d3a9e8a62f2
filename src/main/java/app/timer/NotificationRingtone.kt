/*
 * Pairs a ringtone's display name with its URI string.
 */
package app.timer

data class NotificationRingtone(val name: String, val uri: String)
