/*
 * Keeps a history of earthquake alerts in SharedPreferences, grouped per event and segment, and
 * gives raw access to other preference groups. One process-wide instance comes from getInstance.
 * setContext must run before anything reads preferences, because the lazy preferences handle is
 * computed only once. If it is first read without a context, it stays null and alert saving
 * silently does nothing. Without a context, the group methods write nothing and read an empty map.
 */
package mx.bralelor.notifications

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import mx.bralelor.notifications.models.EarthquakeAlert

class BraleLorNotificationHistory private constructor() {

    companion object {
        const val SHARE_GROUP = "alert_push_notification"

        @Volatile
        private var instance: BraleLorNotificationHistory? = null
        /**
         * Double-checked locking: the volatile field is read without a lock, and only a miss takes
         * the lock and checks again, so at most one instance is created.
         */
        fun getInstance() =
            instance ?: synchronized(this) {
                instance ?: BraleLorNotificationHistory().also { instance = it }
            }
    }

    private var ctx: Context? = null

    private val alertNotificationsPersistence: SharedPreferences? by lazy {
        ctx?.getSharedPreferences(SHARE_GROUP, Context.MODE_PRIVATE)
    }

    fun setContext(ctx: Context) {
        this.ctx = ctx
    }

    /**
     * Each event is stored under "EQ#<id>" as JSON mapping each segment id to that segment's
     * alerts, newest first. E.g. a second alert for segment s1 of event 7 goes to index 0 of s1's
     * list under "EQ#7", and other segments keep their lists. Any exception, such as a malformed
     * payload, is logged and nothing is written.
     */
    fun saveNotification(payload: Map<String, Any>) {
        try {
            val alert = EarthquakeAlert(payload)
            alertNotificationsPersistence?.let {
                Log.i(null, "Unused variable but required in TS side" + alert.isTestSystem)

                val eventId = alert.quake.id
                val segmentId = alert.local.segment.id

                var newValues: ArrayList<EarthquakeAlert> = arrayListOf()

                val eventIdParsedKey = "EQ#$eventId"

                var newValue: HashMap<String, List<EarthquakeAlert>> = hashMapOf()

                val gson = Gson()

                if (it.all.containsKey(eventIdParsedKey)) {
                    val oldValue = it.all[eventIdParsedKey] as String?
                    val oldInnerValuesType = object : TypeToken<HashMap<String, List<EarthquakeAlert>>>() {}.type
                    newValue = gson.fromJson(oldValue, oldInnerValuesType)

                    if (newValue.containsKey(segmentId)) {
                        // The stored segment list is copied through JSON into a new list, to which
                        // the alert is then prepended.
                        newValues = gson.fromJson(gson.toJson(newValue[segmentId]), object : TypeToken<List<EarthquakeAlert>>() {}.type)
                    }
                }

                newValues.add(0, alert)

                newValue[segmentId] = newValues
                val editor = it.edit()
                val stringValue = gson.toJson(newValue)

                editor.putString(eventIdParsedKey, stringValue)
                editor.apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the value under the id in the share group's own preferences, as the storers do.
     */
    fun saveNotification(shareGroup: String, id: String, value: String) {
        ctx?.getSharedPreferences(shareGroup, Context.MODE_PRIVATE)?.edit()?.putString(id, value)?.apply()
    }

    /**
     * Returns every key of the group whatever its value type, or an empty map when no context is
     * set.
     */
    fun getNotificationsForSharedGroup(shareGroup: String): Map<String, *> =
        ctx?.getSharedPreferences(shareGroup, Context.MODE_PRIVATE)?.all ?: emptyMap<String, Any>()
}
