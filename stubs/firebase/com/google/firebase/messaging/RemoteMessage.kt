// Stand-in for the Firebase Cloud Messaging SDK's RemoteMessage, which no registry here serves:
// a push's data, the string values of its bundle.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    val data: Map<String, String>
        get() = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
}
