/*
 * Copies the notification's title and message from JSON, while soundName starts null and is not
 * set here.
 */
package mx.bralelor.notifications.models

import com.google.gson.JsonObject

data class NotificationData(
    val notification: JsonObject
) {
    var title: String
    var message: String
    var soundName: String? = null

    init {
        title = notification.get("title").asString

        message = notification.get("message").asString
    }
}
