/*
 * Builds and posts a high-priority alarm notification for an earthquake payload, with the text
 * depending on whether it is a test alert. For real alerts the body is chosen from the local
 * impact time, the expected intensity and a location taken from the server message. When the
 * payload is marked critical, the current alarm volume and ringer mode are saved first. Sound is
 * then forced on, the notification is posted, and a NotificationWorker is queued with the saved
 * values.
 */
package mx.bralelor.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import mx.bralelor.notifications.channel.SkyChannels
import mx.bralelor.notifications.channel.parsePayloadChannelIdIntoLocal

/**
 * Raw resource name used in the fallback sound URI when the requested sound name has no raw
 * resource.
 */
const val DEFAULT_SOUND_NAME = "default_notification"

class BraleLorNotificationController(private val context: Context) {
    private val notificationManager: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private val audioManager: AudioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * getIdentifier returns 0 when no raw resource has that name, so an empty or unknown name
     * falls back to DEFAULT_SOUND_NAME, while a found name yields a URI built from the numeric
     * resource id.
     */
    private fun getSoundUri(soundName: String): Uri {
        val sound = context.resources.getIdentifier(soundName, "raw", context.packageName)
        return if (sound != 0) {
            Uri.parse("android.resource://" + context.packageName + "/" + sound)
        } else {
            Uri.parse("android.resource://" + context.packageName + "/" + DEFAULT_SOUND_NAME)
        }
    }

    fun sendEarthquakeNotification(payload: Map<String, Any>) {
        // Flags arrive as strings: toBoolean is true only for "true" in any letter case, and a
        // missing or non-string value counts as false.
        val isTestSystem = (payload["isTestSystem"] as? String ?: "false").toBoolean()
        val isForcedNotification = (payload["critical"] as? String ?: "false").toBoolean()
        // Without an explicit channel, test payloads use "raw" and others "default_channel" before
        // being mapped to a local channel id.
        val braleLorChannelId =
            payload["braleLorChannelId"] as? String ?: if (isTestSystem) "raw" else "default_channel"
        val channelId = parsePayloadChannelIdIntoLocal(braleLorChannelId)

        // Alerts mapped to the background channel are dropped here, before any JSON is parsed or
        // any notification is built.
        if (channelId == SkyChannels.background.id) {
            return
        }

        val notificationObject: Map<String, Any?> =
            gson.fromJson(payload["notification"] as String, Map::class.java) as Map<String, Any?>
        val title = notificationObject["title"] as? String ?: ""
        val soundName = notificationObject["soundName"] as? String ?: ""
        val notification = NotificationCompat.Builder(context, channelId)
        notification.setContentTitle(title)
        notification.setSmallIcon(R.mipmap.notification)
        notification.priority = NotificationCompat.PRIORITY_HIGH
        notification.setAutoCancel(true)
        notification.setSound(getSoundUri(soundName))
        notification.setCategory(NotificationCompat.CATEGORY_ALARM)
        notification.setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))

        if (!isTestSystem) {
            val localObject: Map<String, Any?> =
                gson.fromJson(payload["local"] as String, Map::class.java) as Map<String, Any?>
            // Gson decodes JSON numbers in a Map as Double, so toInt below truncates, e.g. 5.7
            // picks the name for level 5.
            val intensity = localObject["intensity"] as Double
            val impactAt = localObject["impactAt"] as String
            val localType = localObject["type"] as String

            val intensityName = context.getNameIntensity(intensity.toInt())

            val timeNow = Date(System.currentTimeMillis())
            // The shared formatter is set to UTC before parsing because impactAt is read as a UTC
            // instant.
            val impactDate = FORMAT_DATE.apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(impactAt)
            // Milliseconds until impact: positive before it, negative after. E.g. an impact 12500
            // ms ahead gives a remainingTime of 12 seconds.
            val timeDiff = impactDate.time - timeNow.time
            val remainingTime = (timeDiff / 1000).toInt()
            val remainingTimeString = context.readableTimeFormat("seconds", remainingTime)
            var message = notificationObject["message"] as String
            val locationName: String
            // The greedy group takes everything after the fixed phrase up to the last comma or
            // colon, e.g. "...en Oaxaca: fuerte" yields "Oaxaca"; with no match, the "unknown"
            // string resource is used.
            val matcher = LOCATION_PATTERN.matcher(message)
            if (matcher.find()) {
                locationName = matcher.group(1)
            } else {
                locationName =
                    context.getString(context.resources.getIdentifier("unknown", "string", context.packageName))
            }

            // Prealerts keep the server message unchanged. Other types get a body chosen by time:
            // timeDiff 8000 gives the incoming text, -12000 (within 30 s after impact) the now
            // text, and -45000 a finish title and body.
            if (localType != "prealert") {
                if (timeDiff > 0) {
                    message = context.getString(
                        context.resources.getIdentifier("notification_body_incoming", "string", context.packageName),
                        intensityName,
                        remainingTimeString,
                        locationName
                    )
                } else if (timeDiff > -30000) {
                    // Impact happened less than 30 seconds ago
                    message = context.getString(
                        context.resources.getIdentifier("notification_body_now", "string", context.packageName),
                        intensityName,
                        locationName
                    )
                } else {
                    notification.setContentTitle(context.getString(
                        context.resources.getIdentifier("notification_title_finish", "string", context.packageName),
                    ))
                    message = context.getString(
                        context.resources.getIdentifier("notification_body_finish", "string", context.packageName),
                        intensityName,
                        locationName
                    )
                }
            }
            notification.setContentText(message)
            notification.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        } else {
            val message = notificationObject["message"] as? String ?: ""
            notification.setContentText(message)
            notification.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        }

        // Tapping opens the app's launch activity. Because of the fixed request code and
        // FLAG_UPDATE_CURRENT, every alert shares one PendingIntent, which the latest alert
        // updates.
        val mainActivityClass: Class<*>? = context.getMainActivityClass()
        if (mainActivityClass != null) {
            val notificationIntent = Intent(context, mainActivityClass)
            notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            notification.setContentIntent(
                PendingIntent.getActivity(
                    context, SKY_NOTIFICATION_INTENT, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_IMMUTABLE
                )
            )
        }

        // Previous alarm volume and ringer mode are handed to NotificationWorker for critical alerts
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
        // Both values are read before enableSound changes them, so the worker receives the
        // settings from before the alert.
        val currentRingMode = audioManager.ringerMode
        if (isForcedNotification) {
            enableSound()
        }
        // A random id in 0..999999999 keeps each alert as its own notification instead of
        // replacing the previous one, unless two ids happen to match.
        notificationManager.notify(
            (0..999999999).random(),
            notification.build()
        )
        if (isForcedNotification) {
            val data: Data = Data.Builder()
                .putInt("currentVolume", currentVolume)
                .putInt("ringMode", currentRingMode)
                .build()

            val workRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                .addTag("NotificationWorker")
                .setInputData(data)
                .build()

            // REPLACE under a fixed unique name means a newer critical alert cancels any
            // unfinished earlier worker and queues its own.
            WorkManager.getInstance(context).enqueueUniqueWork("NotificationWorker", ExistingWorkPolicy.REPLACE, workRequest)
        }
    }

    /**
     * Sets the ringer mode to normal and the alarm stream to its maximum volume, but only when
     * notification policy access has been granted; otherwise nothing changes. Failures are only
     * logged.
     */
    private fun enableSound() {
        if (!notificationManager.isNotificationPolicyAccessGranted) {
            return
        }

        try {
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, AudioManager.FLAG_PLAY_SOUND)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {

        const val SKY_NOTIFICATION_INTENT = 991
        val LOCATION_PATTERN: Pattern = Pattern.compile("Intensidad esperada en (.+)[,:]")
        /**
         * Expects millisecond precision and a literal trailing Z. One instance is shared by every
         * call, and its time zone is set at each use.
         */
        val FORMAT_DATE: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
    }
}
