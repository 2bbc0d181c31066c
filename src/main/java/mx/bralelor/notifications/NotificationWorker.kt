/*
 * A coroutine WorkManager job that blinks the camera torch, waits, then restores the ringer mode
 * and alarm volume passed in its input data and turns Do Not Disturb off. The system services are
 * looked up lazily on first use. The restore steps run only when notification policy access was
 * granted at the start of the run.
 */
package mx.bralelor.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.delay

class NotificationWorker(
    val context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {
    /**
     * Each character is one 600 ms step: '0' turns the torch on and '1' turns it off. The 14 steps
     * give seven flashes over about 8.4 seconds and end with the torch off.
     */
    private val flashPattern = "01010101010101"
    private val blinkDelay: Long = 600
    private val timeToMute: Long = 30000

    private val audioManager: AudioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    private val cameraManager: CameraManager by lazy {
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    private val deviceHasCameraFlash by lazy {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }
    private val notificationManager: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override suspend fun doWork(): Result {
        // Missing keys default to 0, which is AudioManager.RINGER_MODE_SILENT and zero alarm
        // volume.
        val ringerMode = inputData.getInt("ringMode", 0)
        val currentVolume = inputData.getInt("currentVolume", 0)

        val isNotificationPolicyAccessGranted =
            notificationManager.isNotificationPolicyAccessGranted

        blinkFlash()
        // A run takes roughly 8.4 s of blinking plus this 30 s wait before anything is restored.
        delay(timeToMute)

        // Restore the ringer state passed in by the caller
        if (isNotificationPolicyAccessGranted) {
            muteIfNeeded(ringerMode, currentVolume)
        }
        if (isNotificationPolicyAccessGranted) {
            // INTERRUPTION_FILTER_ALL lets every notification through, ending Do Not Disturb.
            disableInterruptionFilter()
        }

        return Result.success()
    }

    private fun disableInterruptionFilter() {
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
    }

    private fun muteIfNeeded(ringerMode: Int, currentVolume: Int) {
        audioManager.ringerMode = ringerMode

        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume,
            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
    }

    private suspend fun blinkFlash() {
        if (cameraManager.cameraIdList.isEmpty()) {
            return
        }
        val cameraId = cameraManager.cameraIdList[0]

        if (!deviceHasCameraFlash) {
            return
        }

        for (i in flashPattern.indices) {
            try {
                val value = flashPattern[i]
                if (value == '0') {
                    cameraManager.setTorchMode(cameraId, true)
                } else {
                    cameraManager.setTorchMode(cameraId, false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            delay(blinkDelay)
        }
    }
}
