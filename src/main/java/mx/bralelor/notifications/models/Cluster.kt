/*
 * Reads a cluster's location, name and state out of a JSON object once, at construction, and
 * throws if any of those fields is missing.
 */
package mx.bralelor.notifications.models

import com.google.gson.JsonObject

data class Cluster(
    val cluster: JsonObject
) {
    var location: Location
    var name: String
    var state: String

    init {
        location = Location(cluster.get("location").asJsonObject)

        name = cluster.get("name").asString

        state = cluster.get("state").asString
    }
}
