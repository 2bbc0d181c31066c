package mx.bralelor.notifications.models

import com.google.gson.JsonObject

data class NotificationData(
    val notification: JsonObject
) {
    var title: String
    var message: String
    /**
     * Not read from the payload; stays null until a caller sets it.
     */
    var soundName: String? = null

    init {
        val t = notification.get("title").asString
        title = t

        val m = notification.get("message").asString
        message = m
    }
}
