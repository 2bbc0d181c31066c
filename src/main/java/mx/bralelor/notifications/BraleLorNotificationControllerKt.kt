@file:JvmName("BraleLorNotificationControllerKt")

package mx.bralelor.notifications

/**
 * Raw resource name used when a payload names no known sound.
 */
const val DEFAULT_SOUND_NAME = "default_notification"
