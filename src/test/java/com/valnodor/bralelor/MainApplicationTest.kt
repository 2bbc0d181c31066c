package com.valnodor.bralelor

import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import com.valnodor.bralelor.worker.MonthlyCheckWorker
import mx.bralelor.notifications.channel.SkyChannels
import mx.bralelor.notifications.channel.staleChannels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    private val app: MainApplication = RuntimeEnvironment.getApplication() as MainApplication
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun startMakesChannelsAndSchedulesMonthlyCheck() {
        val intensity6 = notificationManager.getNotificationChannel(SkyChannels.severe.id)
        assertEquals("Alertas BraleLor [Severo]", intensity6.name)
        assertTrue(intensity6.canBypassDnd())
        staleChannels.forEach { assertEquals(null, notificationManager.getNotificationChannel(it)) }
        val work = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork(MonthlyCheckWorker.NOTIFICATION_WORKER_TAG).get()
        assertEquals(1, work.size)
    }
}
