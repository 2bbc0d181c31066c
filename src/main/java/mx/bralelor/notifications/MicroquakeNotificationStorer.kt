/*
 * Keeps microquake pushes in notification history, keyed by the id inside the payload's microquake
 * JSON string.
 */
package mx.bralelor.notifications

import com.google.gson.Gson

class MicroquakeNotificationStorer(
    override val notificationHistory: BraleLorNotificationHistory
) : NotificationStorerInterface {
    override val shareGroup: String = "microquake_push_notification"

    override fun saveNotification(payload: Map<String?, Any?>) {
        // The microquake field must hold a JSON object with a string id, or the cast below fails.
        val data = Gson().fromJson<MutableMap<String, Any>>(payload["microquake"] as? String, MutableMap::class.java)

        val id = data["id"] as String

        val alert = Gson().toJson(payload)

        notificationHistory.saveNotification(shareGroup, id, alert)
    }
}
