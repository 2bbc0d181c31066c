/*
 * Reports whether something accepts TCP connections on local port 7001.
 */
package com.galvotia.detectmaestro

import com.facebook.react.bridge.ReactApplicationContext
import java.io.IOException
import java.net.Socket

class DetectMaestroModuleImpl(private val reactContext: ReactApplicationContext) {
  // A Maestro test driver listens on local port 7001
  fun isMaestro(): Boolean {
    try {
      // Connecting succeeds only if a listener exists; a refused connection throws IOException,
      // which is mapped to false.
      val socket = Socket("localhost", 7001)
      socket.close()
      return true
    } catch (e: IOException) {
      return false
    }
  }

  companion object {
    const val NAME = "DetectMaestroModule"
  }
}
