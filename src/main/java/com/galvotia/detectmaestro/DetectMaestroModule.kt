/*
 * Bridges the Maestro check to JavaScript, delegating to one DetectMaestroModuleImpl per module
 * instance.
 */
package com.galvotia.detectmaestro

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = DetectMaestroModule.NAME)
class DetectMaestroModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  private val moduleImpl = DetectMaestroModuleImpl(reactContext)

  /**
   * Synchronous, so JavaScript gets a Boolean rather than a Promise and waits while the socket
   * attempt runs.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isMaestro(): Boolean {
    return moduleImpl.isMaestro()
  }

  override fun getName(): String {
    return NAME
  }

  companion object {
    const val NAME = DetectMaestroModuleImpl.NAME
  }
}
