/*
 * Intercepts every incoming Firebase message before the library's default handling. It
 * acknowledges any message carrying a notificationId, and handles quake messages itself by saving
 * them to history and showing an earthquake notification. All other messages are left to
 * FirebaseMessagingService.
 */
package mx.bralelor.firebase.notifications

import android.content.Intent
import android.provider.Settings
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import mx.bralelor.notifications.BraleLorNotificationAcknowledge
import mx.bralelor.notifications.BraleLorNotificationController
import mx.bralelor.notifications.BraleLorNotificationHistory
import mx.bralelor.notifications.models.NotificationAcknowledgmentInfo

class BraleLorMessagingService : FirebaseMessagingService() {
    override fun handleIntent(intent: Intent) {
        // Intents without extras carry no message and are dropped.
        val bundle = intent.extras ?: return
        val remoteMessage = RemoteMessage(bundle)
        // Acknowledgement failures are only logged, so they never stop the message from being
        // processed.
        remoteMessage.data["notificationId"]?.let {
            try {
                val ackInfo = NotificationAcknowledgmentInfo(
                    notificationId = it,
                    deviceId = Settings.Secure.getString(this.contentResolver,
                        Settings.Secure.ANDROID_ID)
                )
                BraleLorNotificationAcknowledge.acknowledge(ackInfo)
            } catch (exc: Exception) {
                Log.d("notif ack error", exc.toString())
            }
        }
        if (bundle.containsKey("quake")) {
            BraleLorNotificationHistory.getInstance().saveNotification(remoteMessage.data)
            BraleLorNotificationController(this).sendEarthquakeNotification(remoteMessage.data)
        } else {
            // Quake messages never reach the superclass, so its default handling does not run for
            // them.
            super.handleIntent(intent)
        }
    }
}
