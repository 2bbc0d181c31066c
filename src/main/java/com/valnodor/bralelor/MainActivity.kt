/*
 * Names the JavaScript root component, BraleLor, that this React Native activity renders.
 */
package com.valnodor.bralelor

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "BraleLor"
}
