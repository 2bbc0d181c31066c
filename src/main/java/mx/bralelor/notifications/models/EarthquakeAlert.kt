/*
 * Builds an alert from a message data map whose values are strings. The local and quake entries
 * arrive as JSON text, which is parsed with Gson and handed to Local and Quake.
 */
package mx.bralelor.notifications.models

import com.google.gson.Gson
import com.google.gson.JsonObject

data class EarthquakeAlert(
    private val data: Map<String, Any>
) {
    var isTestSystem: Boolean
    var local: Local
    var quake: Quake

    init {
        val gson = Gson()
        // A missing or non-string flag becomes false, and only a case-insensitive "true" yields
        // true.
        isTestSystem = (data["isTestSystem"] as? String ?: "false").toBoolean()

        val localJsonString = data["local"] as String?
        val localJson = gson.fromJson(localJsonString ?: "", JsonObject::class.java)

        val quakeJsonString = data["quake"] as String?
        val quakeJson = gson.fromJson(quakeJsonString ?: "", JsonObject::class.java)

        local = Local(localJson)
        quake = Quake(quakeJson)
    }
}
