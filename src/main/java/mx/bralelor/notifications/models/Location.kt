/*
 * Reads a location's first two coordinate numbers and its type string from JSON.
 */
package mx.bralelor.notifications.models

import com.google.gson.JsonObject

data class Location(
    val location: JsonObject
) {
    var coordinates: DoubleArray
    var type: String

    init {
        coordinates = DoubleArray(2)
        // Only indexes 0 and 1 are copied, and a shorter array throws.
        val c = location.getAsJsonArray("coordinates")
        coordinates[0] = c[0].asDouble
        coordinates[1] = c[1].asDouble

        type = location.get("type").asString
    }
}
