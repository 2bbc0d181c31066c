/*
 * Keeps earthquake alert pushes in notification history as one record per quake, keyed "EQ#" plus
 * the quake id. Each record is a JSON object that maps segment ids to lists of alerts, newest
 * first. saveNotification builds the record by reading any existing record for that key from the
 * same shared group and merging in the new alert. It then passes the whole JSON back to
 * notificationHistory under that key.
 */
package mx.bralelor.notifications

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import mx.bralelor.notifications.models.EarthquakeAlert

class EarthquakeNotificationStorer(
    override val notificationHistory: BraleLorNotificationHistory
) : NotificationStorerInterface {

    override val shareGroup: String = "alert_push_notification"


    override fun saveNotification(payload: Map<String?, Any?>) {
        val earthquakeAlert = EarthquakeAlert(payload as Map<String, Any>)
        val id = "EQ#${earthquakeAlert.quake.id}"
        val alert = buildNotificationForStorage(payload)

        notificationHistory.saveNotification(shareGroup, id, alert)
    }

    // Prepends the alert to the stored list of alerts for its segment and returns the updated JSON
    private fun buildNotificationForStorage(payload: Map<String?, Any?>): String {
        val earthquakeAlert = EarthquakeAlert(payload as Map<String, Any>)
        val qId = earthquakeAlert.quake.id
        val segId = earthquakeAlert.local.segment.id
        var segAr: ArrayList<EarthquakeAlert> = ArrayList()
        var eqMap: HashMap<String, List<EarthquakeAlert?>?> = HashMap()
        val id = "EQ#$qId"
        val gson = Gson()
        val storage = notificationHistory.getNotificationsForSharedGroup(shareGroup)
        // If there is no record for this quake, eqMap stays empty and the alert starts a new
        // one-element list.
        if (storage.containsKey(id)) {
            eqMap =
                gson.fromJson(storage[id] as String, object : TypeToken<HashMap<String?, List<EarthquakeAlert?>?>?>() {}.type)
            if (eqMap.containsKey(segId)) {
                val type = object : TypeToken<List<EarthquakeAlert?>?>() {}.type

                // Re-parses the segment's list so it can be held in the mutable ArrayList segAr
                // and prepended to.
                segAr = gson.fromJson(gson.toJson(eqMap[segId]), type)
            }
        }
        // Index 0 keeps the newest alert first, so a stored [A, B] becomes [new, A, B].
        segAr.add(0, earthquakeAlert)
        eqMap[segId] = segAr
        return gson.toJson(eqMap)

    }
}
