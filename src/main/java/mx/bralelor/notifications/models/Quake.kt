package mx.bralelor.notifications.models

import com.google.gson.JsonObject

/**
 * The "quake" object of a push; "id" must exist.
 */
data class Quake(val quake: JsonObject) {

    /**
     * A missing "id" throws. A numeric id comes back as its text.
     */
    var id: String = quake["id"].asString
}
