/*
 * Checks the storage module's biometric prompt and audio stream calls under Robolectric, with
 * shadows of BiometricManager, BiometricPrompt and MediaPlayer standing in for the device. Every
 * call goes through JsSide.call. The outcome of a prompt or of preparing a stream reaches the
 * promise only after the main looper runs, so the helpers idle it before anything is read.
 * authenticate idles once so that a prompt session exists before the shadow finishes it, and
 * settle idles again so that the result lands. stream registers a length for a URL so that the
 * shadow player can prepare it.
 */
package com.solterix.mobile

import android.hardware.biometrics.BiometricManager
import com.solterix.mobile.JsSide.app
import com.solterix.mobile.JsSide.call
import com.solterix.mobile.JsSide.launch
import com.solterix.mobile.JsSide.storage
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class BiometricAudioTest {
    private fun authenticate(): JsPromise {
        val promise = call { storage.authenticateBiometric("Title", "Subtitle", it) }
        ShadowLooper.idleMainLooper()
        return promise
    }

    private fun settle(promise: JsPromise) = promise.also { ShadowLooper.idleMainLooper() }

    /**
     * Gives the stream's map of duration, isPlaying and position, or null once no stream is
     * loaded, as stopAudioStream leaves it.
     */
    private fun position() = call { storage.getAudioPlaybackPosition(it) }.value as Map<*, *>?

    private fun stream(url: String, duration: Int) =
        url.also { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(duration, 0)) }

    @Test
    fun reportsWhetherTheDeviceCanAuthenticate() {
        launch()
        // The shadow of the system BiometricManager decides what canAuthenticate reports, so
        // toggling it flips isBiometricsAvailable without a sensor.
        val sensor = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        sensor.setCanAuthenticate(true)
        assertEquals(true, call { storage.isBiometricsAvailable(it) }.value)
        sensor.setCanAuthenticate(false)
        assertEquals(false, call { storage.isBiometricsAvailable(it) }.value)
    }

    @Test
    fun authenticatesWithTheBiometricPrompt() {
        val activity = launch()
        val success = authenticate()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals(true, settle(success).value)

        val error = authenticate()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, "No sensor")
        // An error from the prompt rejects with the code BIOMETRIC_ERROR and passes the prompt's
        // own message through unchanged.
        assertEquals(listOf("BIOMETRIC_ERROR", "No sensor"), settle(error).let { listOf(it.code, it.message) })

        val retried = authenticate()
        ShadowBiometricPrompt.failCurrentSessionOnce()
        // A single failed attempt leaves the promise pending, so the same prompt session can still
        // succeed afterwards and resolve it.
        assertFalse(settle(retried).settled)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals(true, settle(retried).value)

        // Once the activity is destroyed, the call rejects at once with ACTIVITY_NOT_FOUND,
        // without the looper having to run.
        activity.pause().stop().destroy()
        assertEquals("ACTIVITY_NOT_FOUND", call { storage.authenticateBiometric("Title", "Subtitle", it) }.code)
    }

    @Test
    fun playsPausesResumesAndStopsAStream() {
        launch()
        // The promise resolves with the stream's duration in milliseconds, here the 5000 that
        // stream registered.
        val played = settle(call { storage.playAudioStream(stream("https://radio.test/live.mp3", 5_000), it) })
        assertEquals(5_000, played.value)
        assertEquals(5_000, position()!!["duration"])
        assertEquals(true, position()!!["isPlaying"])
        // Only the type of position is checked, since its value depends on how far the shadow
        // player has moved.
        assertTrue(position()!!["position"] is Int)

        assertEquals(true, call { storage.pauseAudioStream(it) }.value)
        assertEquals(false, position()!!["isPlaying"])
        assertEquals(true, call { storage.resumeAudioStream(it) }.value)
        assertEquals(true, position()!!["isPlaying"])
        assertEquals(true, call { storage.stopAudioStream(it) }.value)
        // After stop, the position call resolves with null rather than with a map.
        assertNull(position())
    }

    @Test
    fun replacesThePlayerAndRejectsStreamsThatFail() {
        launch()
        val players = mutableListOf<ShadowMediaPlayer>()
        // Records every MediaPlayer the module creates, so the first player can still be inspected
        // after a second play.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        settle(call { storage.playAudioStream(stream("https://radio.test/one.mp3", 5_000), it) })
        settle(call { storage.playAudioStream(stream("https://radio.test/two.mp3", 7_000), it) })
        // Starting a second stream releases the first player, leaving it in END, and position then
        // reports the new stream's 7000.
        assertEquals(ShadowMediaPlayer.State.END, players[0].state)
        assertEquals(7_000, position()!!["duration"])

        val broken = "https://radio.test/broken.mp3"
        // The shadow throws when this data source is set, and the module turns that failure into
        // an AUDIO_ERROR rejection.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), IOException("unreachable"))
        assertEquals("AUDIO_ERROR", settle(call { storage.playAudioStream(broken, it) }).code)
    }
}
