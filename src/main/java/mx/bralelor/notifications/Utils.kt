/*
 * Context helpers that find the launch activity, word times and intensity levels through resources
 * looked up by name, and build sound URIs.
 */
package mx.bralelor.notifications

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri

/**
 * Throws if the package has no launch intent or component; returns null only when the named class
 * cannot be loaded.
 */
fun Context.getMainActivityClass(): Class<*>? {
    val packageName = this.packageName
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val className = launchIntent!!.component!!.className
    return try {
        Class.forName(className)
    } catch (e: ClassNotFoundException) {
        e.printStackTrace()
        null
    }
}

/**
 * Only "minutes" and "seconds" are handled; any other unit gives "". Minutes below 1 give "", and
 * other values get a trailing ", " for joining. Seconds are formatted for any value, including
 * zero and negatives.
 */
fun Context.readableTimeFormat(unit: String, time: Int): String {
    if (unit == "minutes") {
        if (time < 1) {
            return ""
        }
        val minutesStr = resources.getQuantityString(
            resources.getIdentifier("plural_time_minutes", "plurals", packageName),
            time, time
        )
        return "$minutesStr, "
    } else if (unit == "seconds") {
        return resources.getQuantityString(
            resources.getIdentifier("plural_time_seconds", "plurals", packageName),
            time, time
        )
    }
    return ""
}

/**
 * Reads the string resource named after the level, e.g. 3 reads intensity_name_3. A level without
 * such a resource makes getString throw.
 */
fun Context.getNameIntensity(level: Int): String {
    return getString(
        resources.getIdentifier("intensity_name_$level", "string", packageName)
    )
}

/**
 * "default" in any letter case returns the system notification sound. Any other name becomes a
 * path-style raw resource URI without checking that the resource exists.
 */
fun getSoundUri(context: Context, soundName: String): Uri {
    if ("default".equals(soundName, true)) {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }
    return Uri.parse("android.resource://" + context.packageName + "/raw/" + soundName)
}
