/*
 * Registers DetectMaestroModule with React Native: getModule builds it on request by name, and
 * getReactModuleInfoProvider describes it from its @ReactModule annotation.
 */
package com.galvotia.detectmaestro

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.turbomodule.core.interfaces.TurboModule
import java.util.HashMap

class DetectMaestroTurboPackage : TurboReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    // Any other name yields null, so this package serves only the one module.
    return if (name == DetectMaestroModule.NAME) {
      DetectMaestroModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()

    val moduleList: Array<Class<out NativeModule?>> = arrayOf(
      DetectMaestroModule::class.java
    )

    for (moduleClass in moduleList) {
      val reactModule = moduleClass.getAnnotation(ReactModule::class.java)
      if (reactModule != null) {
        // Arguments are name, class name, may-override-existing (true), eager init, constants, C++
        // module and whether the class implements TurboModule.
        moduleInfos[reactModule.name] = ReactModuleInfo(
          reactModule.name,
          moduleClass.name,
          true,
          reactModule.needsEagerInit,
          reactModule.hasConstants,
          reactModule.isCxxModule,
          TurboModule::class.java.isAssignableFrom(moduleClass)
        )
      }
    }
    // The map is built once here and returned by every call to the provider.
    return ReactModuleInfoProvider {
      moduleInfos
    }
  }
}
