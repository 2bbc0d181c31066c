/*
 * Checks DetectMaestroTurboPackage under Robolectric. Its module reports isMaestro true only while
 * something listens on localhost port 7001. The package builds a module only for its own name and
 * reports it as a non-turbo module that may override an existing one.
 */
package com.galvotia.detectmaestro

import com.facebook.react.bridge.ReactApplicationContext
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DetectMaestroTurboPackageTest {
    private val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val turboPackage = DetectMaestroTurboPackage()

    @Test
    fun isMaestroTellsWhetherSomethingListensOnPort7001() {
        val module = turboPackage.getModule(DetectMaestroModule.NAME, reactContext) as DetectMaestroModule
        // A backlog of 1 is enough here, and use closes the socket, so the second check finds the
        // port free.
        ServerSocket(7001, 1, InetAddress.getByName("localhost")).use { assertTrue(module.isMaestro()) }
        assertFalse(module.isMaestro())
    }

    @Test
    fun buildsItsModuleOnlyForItsNameAndReportsItsInfo() {
        assertNull(turboPackage.getModule("SkyStorageModule", reactContext))
        val info = turboPackage.reactModuleInfoProvider.getReactModuleInfos()[DetectMaestroModule.NAME]!!
        assertEquals(DetectMaestroModule::class.java.name, info.className())
        assertTrue(info.canOverrideExistingModule())
        assertFalse(info.isTurboModule())
    }
}
