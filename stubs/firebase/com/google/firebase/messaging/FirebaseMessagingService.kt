// Stand-in for the Firebase Cloud Messaging SDK's service, which no registry here serves: the
// members that the app calls. The SDK's own handling of messages passed on to it is left empty.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun handleIntent(intent: Intent) {}
}
