/*
 * Tests BraleLorNotificationController.sendEarthquakeNotification under Robolectric by sending a
 * push's fields and reading back the single alarm-category notification. It checks that texts
 * follow time to impact and push type, that test-system pushes keep their message on the default
 * channel, and that the background channel posts nothing. It also checks that payload channel
 * names map to versioned ids, and that a critical alert raises ringer and alarm volume while
 * handing the earlier state to a unique worker.
 */
package mx.bralelor.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.util.Date
import java.util.concurrent.Executors
import mx.bralelor.notifications.channel.SkyChannels
import mx.bralelor.notifications.channel.parsePayloadChannelIdIntoLocal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BraleLorNotificationControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Clears earlier notifications so singleOrNull sees only this call's; null means no
     * alarm-category notification was posted.
     */
    private fun send(vararg fields: Pair<String, String>): Notification? {
        notificationManager.cancelAll()
        BraleLorNotificationController(context).sendEarthquakeNotification(mapOf(*fields))
        return shadowOf(notificationManager).allNotifications
            .singleOrNull { it.category == Notification.CATEGORY_ALARM }
    }

    /** A quake felt locally with intensity 4, striking `inMillis` from now. */
    private fun quake(inMillis: Long, type: String = "alert", vararg more: Pair<String, String>) = send(
        "quake" to """{"id":"q1"}""",
        "local" to """{"intensity":4,"impactAt":"${BraleLorNotificationController.FORMAT_DATE
            .format(Date(System.currentTimeMillis() + inMillis))}","type":"$type",
            "segment":{"id":"s1","tag":"t","name":"Oaxaca"}}""",
        "notification" to """{"title":"Alerta","message":"Intensidad esperada en Oaxaca: Fuerte"}""",
        "braleLorChannelId" to "local_intensity_4", *more
    )!!

    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)
    private val Notification.text get() = extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun textsFollowTimeToImpact() {
        // 20,500 ms ahead reads as 20 seconds, and intensity 4 shows as Fuerte on the strong
        // channel.
        val incoming = quake(20_500)
        assertEquals(SkyChannels.strong.id, incoming.channelId)
        assertEquals("Alerta", incoming.title)
        assertEquals("Sismo Fuerte: llega en 20 segundos a Oaxaca", incoming.text)
        // 10 s past impact reads as happening now; 60 s past switches both title and text to the
        // finished wording.
        assertEquals("Sismo Fuerte en este momento en Oaxaca", quake(-10_000).text)
        val finished = quake(-60_000)
        assertEquals("Sismo terminado", finished.title)
        assertEquals("Terminó el sismo Fuerte en Oaxaca", finished.text)
        // A prealert shows the push's own message instead of the computed text.
        assertEquals("Intensidad esperada en Oaxaca: Fuerte", quake(20_500, "prealert").text)
    }

    @Test
    fun testSystemShowsMessageAsSentOnDefaultChannel() {
        val notification = send(
            "quake" to """{"id":"q1"}""", "isTestSystem" to "true",
            "notification" to """{"title":"Prueba","message":"Mensaje de prueba"}"""
        )!!
        assertEquals(SkyChannels.defaultChannel.id, notification.channelId)
        assertEquals("Prueba", notification.title)
        assertEquals("Mensaje de prueba", notification.text)
    }

    @Test
    fun backgroundChannelPostsNothing() {
        // Null here means the background channel produced no notification.
        assertEquals(null, send("quake" to """{"id":"q1"}""", "braleLorChannelId" to "background"))
    }

    @Test
    fun channelNamesMapToVersionedIds() {
        // Known names gain the _v2 suffix, and an unknown name falls back to the default channel's
        // id.
        assertEquals("local_intensity_1_v2", parsePayloadChannelIdIntoLocal("local_intensity_1"))
        assertEquals("default_channel_v2", parsePayloadChannelIdIntoLocal("no_such_channel"))
    }

    @Test
    fun criticalAlertRaisesAlarmAndHandsPreviousStateToWorker() {
        // Policy access lets the controller change the ringer. Vibrate mode and volume 2 are the
        // earlier state expected in the worker input.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)
        audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)

        quake(20_500, "alert", "critical" to "true")

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.ringerMode)
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
            audioManager.getStreamVolume(AudioManager.STREAM_ALARM))
        // The work is unique under the name NotificationWorker and carries that tag too.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("NotificationWorker").get().single()
        assertTrue("NotificationWorker" in work.tags)
        // WorkInfo has no input data; the work's stored spec has it (Room refuses the main thread).
        val input = Executors.newSingleThreadExecutor().submit<androidx.work.Data> {
            WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.input
        }.get()
        // The input holds the volume and ringer mode from before the alert, not the raised ones.
        assertEquals(2, input.getInt("currentVolume", -1))
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, input.getInt("ringMode", -1))
    }
}
