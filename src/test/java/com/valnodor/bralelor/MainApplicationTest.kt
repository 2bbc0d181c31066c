/*
 * Drives MainApplication end to end under Robolectric, which creates the application from the
 * manifest for each test, so channels and the monthly work already exist when a test begins. The
 * tests cover channel setup and scheduling, quake pushes through the messaging service, a failed
 * acknowledgment that does not stop handling, the monthly worker, and reading stored preferences
 * through the storage module. The pushes are acknowledged to a local HTTP server, stored in
 * preferences grouped by segment, and shown. freshHistory resets the shared singleton, the device
 * id and the posted notifications before each test.
 */
package com.valnodor.bralelor

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.provider.Settings
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import com.valnodor.bralelor.modules.SkyStorageModule
import com.valnodor.bralelor.modules.SkyStoragePackage
import com.valnodor.bralelor.worker.MonthlyCheckWorker
import java.net.InetSocketAddress
import mx.bralelor.firebase.notifications.BraleLorMessagingService
import mx.bralelor.notifications.BraleLorNotificationAcknowledge
import mx.bralelor.notifications.BraleLorNotificationHistory
import mx.bralelor.notifications.channel.SkyChannels
import mx.bralelor.notifications.channel.staleChannels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun freshHistory() {
        // The history is a process-wide singleton that binds its preferences once; Robolectric
        // keeps it from test to test, while each test gets a new MainApplication.
        BraleLorNotificationHistory::class.java.getDeclaredField("instance")
            .apply { isAccessible = true }.set(null, null)
        BraleLorNotificationHistory.getInstance().setContext(app)
        // The acknowledgment test reads this value back as deviceId.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // Clears posted notifications so each test counts from zero.
        notificationManager.cancelAll()
    }

    @Test
    fun startMakesChannelsAndSchedulesMonthlyCheck() {
        val severe = notificationManager.getNotificationChannel(SkyChannels.severe.id)
        assertEquals("Alertas BraleLor [Severo]", severe.name)
        assertTrue(severe.canBypassDnd())
        assertEquals(false, notificationManager.getNotificationChannel(SkyChannels.background.id).canBypassDnd())
        // Eleven are the channels listed in createNotificationChannels; none of the stale ids
        // remain.
        assertEquals(11, notificationManager.notificationChannels.size)
        staleChannels.forEach { assertNull(notificationManager.getNotificationChannel(it)) }
        val work = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork(MonthlyCheckWorker.NOTIFICATION_WORKER_TAG).get()
        // Exactly one entry under the unique name, however the schedule was reached.
        assertEquals(1, work.size)
    }

    /**
     * Builds an intent whose extras are the push's string fields. Every push shares quake q7 and
     * channel local_intensity_3, whose notifications land on the moderate channel, and the title
     * makes each notificationId distinct.
     */
    private fun push(segment: String, title: String) = Intent().apply {
        putExtra("quake", """{"id":"q7"}""")
        putExtra("local", """{"intensity":3,"impactAt":"2020-01-01T00:00:00.000Z","type":"alert",
            "segment":{"id":"$segment","tag":"t","name":"n"}}""")
        putExtra("notification", """{"title":"$title","message":"Intensidad esperada en Puebla: Moderado"}""")
        putExtra("braleLorChannelId", "local_intensity_3")
        putExtra("notificationId", "n-$title")
    }

    /**
     * Each call sets up a new service instance and hands it the intent.
     */
    private fun handle(intent: Intent) =
        Robolectric.setupService(BraleLorMessagingService::class.java).handleIntent(intent)

    private fun alertNotifications() = shadowOf(notificationManager).allNotifications
        .filter { it.channelId == SkyChannels.moderate.id }

    /**
     * Class name of the activity that the notification's tap intent starts.
     */
    private fun Notification.opens() = shadowOf(contentIntent).savedIntent.component!!.className

    @Test
    fun quakePushIsAcknowledgedStoredAndShown() {
        val received = mutableListOf<String>()
        // Port 0 takes any free port. The handler records each request body and answers 200 with
        // no body, which -1 signals.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/ack") { exchange ->
            received += exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        // url is global on the singleton, so each test that acknowledges sets its own.
        BraleLorNotificationAcknowledge.url = "http://localhost:${server.address.port}/ack"
        try {
            handle(push("s1", "A"))
            handle(push("s1", "B"))
            handle(push("s2", "C"))
        } finally {
            server.stop(0)
        }

        // The first recorded body is push A's, so acknowledgments arrive in handling order.
        val ack = JsonParser.parseString(received.first()).asJsonObject
        assertEquals("n-A", ack["notificationId"].asString)
        assertEquals("device-1", ack["deviceId"].asString)
        assertEquals(3, received.size)

        // All three pushes share quake q7 and so one key, EQ#q7, holding an object that maps
        // segment id to an array of stored pushes.
        val stored = app.getSharedPreferences("alert_push_notification", Context.MODE_PRIVATE)
            .getString("EQ#q7", null)
        val segments = JsonParser.parseString(stored).asJsonObject
        val titles = { seg: String ->
            segments[seg].asJsonArray.map {
                JsonParser.parseString(it.asJsonObject["data"].asJsonObject["notification"].asString)
                    .asJsonObject["title"].asString
            }
        }
        // Newest first within a segment: B was handled after A yet comes first, and s2 holds only
        // C.
        assertEquals(listOf("B", "A"), titles("s1"))
        assertEquals(listOf("C"), titles("s2"))

        val shown = alertNotifications()
        // Each push posts its own notification, even for the same quake and segment.
        assertEquals(3, shown.size)
        assertEquals(MainActivity::class.java.name, shown.first().opens())
    }

    @Test
    fun ackFailureIsLoggedAndAlertStillStoredAndShown() {
        BraleLorNotificationAcknowledge.url = "http://localhost:9/ack"
        handle(push("s1", "A"))
        // The failed acknowledgment is logged under this tag, while storing and showing still
        // happen.
        assertTrue(ShadowLog.getLogsForTag("notif ack error").isNotEmpty())
        assertTrue(app.getSharedPreferences("alert_push_notification", Context.MODE_PRIVATE).contains("EQ#q7"))
        assertEquals(1, alertNotifications().size)

        // A failure without a message is logged too, and handling goes on.
        val service = BraleLorMessagingService()
        // Attaches a context whose content resolver throws a NullPointerException without a
        // message, so a message-less failure goes through the same logging.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(service, object : ContextWrapper(app) {
                override fun getContentResolver() = throw NullPointerException()
            })
        service.handleIntent(push("s1", "B"))
        // The second notification still appears, so that failure did not end handling.
        assertEquals(2, alertNotifications().size)
    }

    @Test
    fun monthlyCheckPostsReminderAndRecordsRun() {
        // Runs the worker directly, not through its schedule.
        val worker = TestListenableWorkerBuilder.from(app, MonthlyCheckWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())

        val reminder = shadowOf(notificationManager).allNotifications.single()
        assertEquals(SkyChannels.defaultChannel.id, reminder.channelId)
        assertEquals(MainActivity::class.java.name, reminder.opens())
        // The worker records its run time, and any value above the default 0 counts as recorded.
        assertTrue(app.getSharedPreferences(MonthlyCheckWorker.WORKER_PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(MonthlyCheckWorker.LAST_EXECUTION_TIME, 0) > 0)
    }

    @Test
    fun getSharedGroupResolvesStoredStrings() {
        app.getSharedPreferences("alert_push_notification", Context.MODE_PRIVATE).edit()
            .putString("EQ#q1", "{}").commit()
        // getPackages is protected, so reflection reaches it. The storage module comes from the
        // same list that React Native receives.
        val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
            .apply { isAccessible = true }.invoke(app.reactNativeHost) as List<ReactPackage>
        val module = packages.filterIsInstance<SkyStoragePackage>().single().createNativeModules(ReactApplicationContext(app)).single() as SkyStorageModule

        // Arguments.createMap builds a native map, so the static mock answers with JavaOnlyMap for
        // the duration of this block.
        Mockito.mockStatic(Arguments::class.java).use { arguments ->
            arguments.`when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
            // Runs synchronously: the resolve callback captures the first argument, and the reject
            // callback is null.
            val resolved = { group: String ->
                var map: Any? = null
                module.getSharedGroup(group, PromiseImpl({ map = it[0] }, null))
                map as JavaOnlyMap
            }
            assertEquals("{}", resolved("alert_push_notification").getString("EQ#q1"))
            // A group that was never written resolves to an empty map rather than a rejection.
            assertEquals(0, resolved("never_written").toHashMap().size)
        }
    }
}
