/*
 * Contract for classes that save one kind of push payload into their shared group.
 */
package mx.bralelor.notifications

interface NotificationStorerInterface {
    val notificationHistory: BraleLorNotificationHistory
    val shareGroup: String

    fun saveNotification(payload: Map<String?, Any?>)
}
