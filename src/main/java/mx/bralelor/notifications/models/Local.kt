package mx.bralelor.notifications.models

import com.google.gson.JsonObject

/**
 * The "local" object of a push; the "segment" object must exist.
 */
data class Local(val local: JsonObject) {

    /**
     * A missing "segment" throws NullPointerException, and one that is not an object throws
     * IllegalStateException.
     */
    var segment: Segment = Segment(local["segment"].asJsonObject)
}
