/*
 * Reads id, tag and name strings from a Gson JsonObject at construction.
 */
package mx.bralelor.notifications.models

import com.google.gson.JsonObject

data class Segment(val segment: JsonObject) {

    /**
     * Body properties, so data-class equality uses only segment.
     */
    var id: String = segment["id"].asString
    var tag: String = segment["tag"].asString
    var name: String = segment["name"].asString
}
