/*
 * Prepares the process at start. It gives React Native its three packages and gives WorkManager
 * its configuration. onCreate then builds the notification channels, binds the notification
 * history singleton to the application context, and sets the acknowledgment endpoint from a string
 * resource. Last, it schedules the periodic inactivity check as unique work. Channels come first
 * in onCreate, before anything else runs.
 */
package com.valnodor.bralelor

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.galvotia.detectmaestro.DetectMaestroTurboPackage
import com.valnodor.bralelor.modules.SkyStoragePackage
import com.valnodor.bralelor.worker.MonthlyCheckWorker
import java.util.concurrent.TimeUnit
import mx.bralelor.notifications.BraleLorNotificationAcknowledge
import mx.bralelor.notifications.BraleLorNotificationHistory
import mx.bralelor.notifications.channel.SkyChannels
import mx.bralelor.notifications.channel.staleChannels
import mx.bralelor.notifications.getSoundUri

class MainApplication : Application(), ReactApplication, Configuration.Provider {

    override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            listOf(MainReactPackage(), DetectMaestroTurboPackage(), SkyStoragePackage())

        // With developer support off, React Native loads the packaged bundle and does not fetch it
        // from a dev server.
        override fun getUseDeveloperSupport(): Boolean = false
    }

    // No merged manifest carries WorkManager's own initializer, so it starts on demand from here.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
        BraleLorNotificationHistory.getInstance().setContext(this)
        // The URL is global state on the singleton, and every acknowledgment after this posts to
        // it.
        BraleLorNotificationAcknowledge.url = getString(R.string.acknowledgment_url)

        // Repeats every DAYS_OF_NO_ACTIVITY days. The tag is also the unique work name below, and
        // tests query the work by it.
        val monthlyCheck = PeriodicWorkRequest.Builder(
            MonthlyCheckWorker::class.java, MonthlyCheckWorker.DAYS_OF_NO_ACTIVITY, TimeUnit.DAYS
        ).addTag(MonthlyCheckWorker.NOTIFICATION_WORKER_TAG).build()
        // KEEP leaves an already scheduled check untouched, so a later launch neither adds a
        // second one nor restarts its period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            MonthlyCheckWorker.NOTIFICATION_WORKER_TAG, ExistingPeriodicWorkPolicy.KEEP, monthlyCheck
        )
    }

    private fun createNotificationChannels() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Through the companion's aliases: touching an object such as Intensity1 before the
        // companion would leave its alias null.
        val channels = with(SkyChannels) {
            listOf(weak, light, moderate, strong, violent, severe, silentQuake, defaultChannel,
                drill, background, dndPermission)
        }
        val soundAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        for (skyChannel in channels) {
            // Each channel takes the SkyChannels description as its visible name, and all of them
            // get IMPORTANCE_HIGH. Creating an existing id again updates only fields such as the
            // name; it does not update the sound.
            val channel = NotificationChannel(
                skyChannel.id, skyChannel.description, NotificationManager.IMPORTANCE_HIGH
            )
            // A channel without a sound gets a null URI and so stays silent.
            channel.setSound(skyChannel.sound?.let { getSoundUri(this, it) }, soundAttributes)
            channel.setBypassDnd(skyChannel.bypassDnd)
            manager.createNotificationChannel(channel)
        }
        // Runs after creation, removing ids that belong to earlier channel sets.
        staleChannels.forEach(manager::deleteNotificationChannel)
    }
}
