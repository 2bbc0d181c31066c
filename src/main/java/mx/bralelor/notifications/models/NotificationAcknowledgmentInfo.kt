package mx.bralelor.notifications.models

/**
 * Represents the server payload needed to acknowledge that the payload was received.
 */
data class NotificationAcknowledgmentInfo(
    val notificationId: String?,
    val deviceId: String?
)
