/*
 * Runs NotificationWorker directly with input of a vibrate ringer and alarm volume 3, starting
 * from a normal ringer at volume 7. With a flash camera and policy access, it blinks the torch and
 * then restores ringer and volume from its input. Without policy access it leaves both as found.
 */
package mx.bralelor.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.async
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class NotificationWorkerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * This input is the earlier state that the worker restores when it may.
     */
    private val worker = TestListenableWorkerBuilder.from(context, NotificationWorker::class.java)
        .setInputData(Data.Builder().putInt("ringMode", AudioManager.RINGER_MODE_VIBRATE).putInt("currentVolume", 3).build())
        .build()

    @Before
    fun loudAlarm() {
        audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 7, 0)
    }

    @Test
    fun blinksTorchThenRestoresRingerWithPolicyAccess() = runTest {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(context.getSystemService(NotificationManager::class.java))
            .setNotificationPolicyAccessGranted(true)

        // async under runTest's virtual clock lets the blink be stepped: the torch is on at first
        // and off after 600 ms of virtual time.
        val result = async { worker.doWork() }
        runCurrent()
        assertTrue(shadowOf(cameraManager).getTorchMode("0"))
        advanceTimeBy(600)
        runCurrent()
        assertFalse(shadowOf(cameraManager).getTorchMode("0"))
        // Until the worker finishes, the ringer is still normal.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.ringerMode)

        assertEquals(ListenableWorker.Result.success(), result.await())
        // Only after completion does the ringer return to vibrate and the alarm volume to 3.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.ringerMode)
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun leavesRingerWithoutPolicyAccess() = runTest {
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.ringerMode)
        // Without policy access the alarm volume also stays at 7.
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_ALARM))
    }
}
