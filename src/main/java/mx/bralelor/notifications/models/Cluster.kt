package mx.bralelor.notifications.models

import com.google.gson.JsonObject

/**
 * Every field is required: a missing key or a value of the wrong type throws while constructing.
 */
data class Cluster(
    val cluster: JsonObject
) {
    var location: Location
    var name: String
    var state: String

    init {
        val l = cluster.get("location").asJsonObject
        location = Location(l)

        val n = cluster.get("name").asString
        name = n

        val s = cluster.get("state").asString
        state = s
    }
}
