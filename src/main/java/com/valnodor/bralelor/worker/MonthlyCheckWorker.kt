/*
 * A WorkManager job that posts a fixed reminder asking the user to open the app, then stores the
 * run time in SharedPreferences. Tapping the reminder opens the main activity when that class can
 * be resolved.
 */
package com.valnodor.bralelor.worker

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.valnodor.bralelor.R
import mx.bralelor.notifications.BraleLorNotificationController
import mx.bralelor.notifications.channel.SkyChannels
import mx.bralelor.notifications.getMainActivityClass
import java.util.concurrent.TimeUnit

class MonthlyCheckWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    /**
     * Posts the reminder unconditionally and returns success, so WorkManager does not retry the
     * run.
     */
    override fun doWork(): Result {
        showPushNotification()

        // Written with apply(), so the value is saved asynchronously and doWork does not wait for
        // the disk write.
        saveLastExecutionTime()

        return Result.success()
    }

    private fun shouldShowNotification(): Boolean {
        val prefs = context.getSharedPreferences(WORKER_PREFS_NAME, Context.MODE_PRIVATE)
        val lastExecutionTime = prefs.getLong(LAST_EXECUTION_TIME, 0L)
        val currentTime = System.currentTimeMillis()

        val daysSinceLastExecution = TimeUnit.MILLISECONDS.toDays(currentTime - lastExecutionTime)
        return daysSinceLastExecution >= DAYS_OF_NO_ACTIVITY
    }

    private fun saveLastExecutionTime() {
        val prefs = context.getSharedPreferences(WORKER_PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putLong(LAST_EXECUTION_TIME, System.currentTimeMillis()).apply()
    }

    private fun showPushNotification() {
        val title = "\uD83D\uDCE2 Mantén tu SkyAlert App activa \uD83D\uDCF2"
        val body = "\uD83D\uDC49 Presiona aquí para " +
                "mantener vigentes los permisos de BraleLor App y " +
                "seguir recibiendo notificaciones y alertas de sismos en tu dispositivo.\uD83D\uDD14"

        // Posted on the default channel from SkyChannels; BigTextStyle lets the long body expand
        // instead of being cut to one line.
        val builder = NotificationCompat.Builder(applicationContext, SkyChannels.defaultChannel.id)
            .setSmallIcon(R.mipmap.ic_notification)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // If no main activity class is found, the notification is still shown, just with no tap
        // action.
        context.getMainActivityClass()?.let {
            val pushMonthlyIntent = Intent(context, it)
            pushMonthlyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent sharing this request code
            // rather than creating a second one.
            val pushMonthlyPendingIntent = PendingIntent.getActivity(context,
                BraleLorNotificationController.SKY_NOTIFICATION_INTENT,
                pushMonthlyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            builder.setContentIntent(pushMonthlyPendingIntent)
        }

        val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)
        // The fixed ID 1 makes each run replace the previous reminder instead of adding another.
        notificationManagerCompat.notify(1, builder.build())
    }

    companion object {
        const val LAST_EXECUTION_TIME = "last_execution_time"
        const val DAYS_OF_NO_ACTIVITY = 30L
        const val WORKER_PREFS_NAME = "notification_worker_prefs"
        const val NOTIFICATION_WORKER_TAG = "notification_worker_tag"
    }
}
