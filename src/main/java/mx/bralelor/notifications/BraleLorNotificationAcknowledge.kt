package mx.bralelor.notifications

import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import mx.bralelor.notifications.models.NotificationAcknowledgmentInfo

/**
 * Tells the backend that a push arrived.
 */
object BraleLorNotificationAcknowledge {
    /**
     * The backend's acknowledgment endpoint, set at start from the acknowledgment_url setting.
     */
    var url: String = ""

    /**
     * POSTs the info as JSON; throws when the request fails or the backend does not answer 2xx.
     */
    fun acknowledge(info: NotificationAcknowledgmentInfo) {
        // openConnection does not connect yet. A url without a protocol makes URL throw here.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray writes UTF-8.
            connection.outputStream.use { it.write(Gson().toJson(info).toByteArray()) }
            // Reading responseCode sends the request. Every 2xx passes, for example 204 / 100 = 2.
            if (connection.responseCode / 100 != 2) {
                throw IOException("Acknowledgment answered ${connection.responseCode}")
            }
        } finally {
            // Runs on failure too, so the connection is released whether the call throws or not.
            connection.disconnect()
        }
    }
}
