/*
 * Runs MainApplication against one push read from a file and prints what followed. That covers
 * acknowledgment failures from the log, each posted notification with channel, title, text and
 * target activity, every channel, and every WorkManager entry with its tags and state. It then
 * prints React Native's isMaestro answer and the alert_push_notification group. main passes the
 * file path as a system property and runs the class through JUnitCore, exiting with 1 when the run
 * fails.
 */
package com.valnodor.bralelor

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.galvotia.detectmaestro.DetectMaestroModule
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valnodor.bralelor.modules.SkyStorageModule
import com.valnodor.bralelor.modules.SkyStoragePackage
import java.io.File
import kotlin.system.exitProcess
import mx.bralelor.firebase.notifications.BraleLorMessagingService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The README's start, not a test: it asserts nothing and `mvn test` does not run it. Robolectric,
 * the app's Android host here, creates MainApplication from the manifest; this class then plays
 * the other hosts only: FCM hands BraleLorMessagingService the push read from a JSON file of
 * string fields, and RN calls isMaestro and getSharedGroup through the app's packages (RN's
 * native map played by JavaOnlyMap). It prints what the app did.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // The file must hold one flat JSON object of string values, and each pair becomes one
        // intent extra.
        val push: Map<String, String> = Gson().fromJson(
            File(System.getProperty("push")).readText(), object : TypeToken<Map<String, String>>() {}.type
        )
        val intent = Intent().apply { push.forEach { (key, value) -> putExtra(key, value) } }
        Robolectric.setupService(BraleLorMessagingService::class.java).handleIntent(intent)
        // The service keeps handling after a failed acknowledgment, so failures show only in the
        // log.
        ShadowLog.getLogsForTag("notif ack error").forEach { println("acknowledgment failed: ${it.msg}") }

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (n in shadowOf(manager).allNotifications) {
            println("notification on ${n.channelId}: ${n.extras.getString(Notification.EXTRA_TITLE)}" +
                " | ${n.extras.getString(Notification.EXTRA_TEXT)}" +
                " | opens ${n.contentIntent?.let { shadowOf(it).savedIntent.component?.className }}")
        }
        manager.notificationChannels.forEach { println("channel ${it.id}: ${it.name}") }
        // Queries every state, so finished or cancelled work prints alongside the enqueued monthly
        // check.
        WorkManager.getInstance(app)
            .getWorkInfos(WorkQuery.fromStates(*WorkInfo.State.values())).get()
            .forEach { println("work ${it.tags.sorted()}: ${it.state}") }

        // RN calls getPackages from its own package; it is protected.
        val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
            .apply { isAccessible = true }.invoke(app.reactNativeHost) as List<ReactPackage>
        val reactContext = ReactApplicationContext(app)
        // The first TurboReactPackage that builds a module for DetectMaestroModule.NAME;
        // firstNotNullOf throws if none does.
        val maestro = packages.filterIsInstance<TurboReactPackage>()
            .firstNotNullOf { it.getModule(DetectMaestroModule.NAME, reactContext) } as DetectMaestroModule
        println("isMaestro: ${maestro.isMaestro()}")
        val storage = packages.filterIsInstance<SkyStoragePackage>().single()
            .createNativeModules(reactContext).single() as SkyStorageModule
        Mockito.mockStatic(Arguments::class.java).use { arguments ->
            arguments.`when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
            // PromiseImpl calls one of the two callbacks, printing either the resolved map or the
            // reject arguments.
            storage.getSharedGroup("alert_push_notification", PromiseImpl(
                { println("alert_push_notification: ${it[0]}") },
                { println("getSharedGroup failed: ${it.toList()}") }
            ))
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // args[0], the push file path, is required, and start reads it back from this
            // property.
            System.setProperty("push", args[0])
            val result = JUnitCore.runClasses(StartExample::class.java)
            result.failures.forEach { println(it.trace) }
            // Failure traces print first; the exit code is 0 only for a run without failures.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
