/*
 * Builds a readable device name from the Build manufacturer and model, with a private helper that
 * capitalizes each word.
 */
package mx.bralelor.notifications.utils

import android.os.Build
import android.text.TextUtils

fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // The match is case-sensitive; when the model already begins with the manufacturer, only the
    // model is used, so the brand is not repeated.
    return if (model.startsWith(manufacturer)) {
        model.capitalize()
    } else {
        manufacturer.capitalize() + " " + model
    }
}

// Upper-cases the first letter of each whitespace-separated word
private fun String.capitalize(): String {
    if (TextUtils.isEmpty(this)) {
        return this
    }
    var capitalizeNext = true
    val phrase = StringBuilder()
    for (c in this.toCharArray()) {
        // Only the first letter after whitespace is upper-cased, and a non-letter keeps the flag
        // set, so "pixel 7a" becomes "Pixel 7A".
        if (capitalizeNext && Character.isLetter(c)) {
            phrase.append(Character.toUpperCase(c))
            capitalizeNext = false
            continue
        } else if (Character.isWhitespace(c)) {
            capitalizeNext = true
        }
        phrase.append(c)
    }

    return phrase.toString()
}
