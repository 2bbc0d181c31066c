/*
 * Exposes a React Native bridge method that reads every entry of a named SharedPreferences file
 * and resolves the JavaScript promise with them as a string map.
 */
package com.valnodor.bralelor.modules

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SkyStorageModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "SkyStorageModule"
    }

    @ReactMethod
    fun getSharedGroup(sharedGroup: String, promise: Promise) {
        val map = Arguments.createMap()
        // MODE_PRIVATE limits the file to this app; a group name with no file yields an empty map.
        val prefs = reactContext.getSharedPreferences(sharedGroup, Context.MODE_PRIVATE)
        val sharedPreferencesMap = prefs.all
        for ((key, value) in sharedPreferencesMap.entries) {
            // Every stored value must be a String, or this cast throws.
            map.putString(key, value as String)
        }
        Log.d("SkyStorageModule", "getSharedGroup: $map")
        promise.resolve(map)
    }
}
