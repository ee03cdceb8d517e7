/*
 * Checks the start-up and connect flows of MainActivity against the camera from CameraRule. The
 * tests cover the splash hand-off, a successful connect, a phone off the camera's network, a
 * camera that does not answer, and the log button. Each case is set up by changing the rule's
 * state before the click: the gateway address, or whether the camera is running. Started
 * activities are read from Robolectric's queue of started intents and are not launched.
 */
package com.renvofen.llcase

import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import com.renvofen.llcase.ui.StartUpActivity
import com.renvofen.llcase.ui.camera.CameraPreviewActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.CameraCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @get:Rule
    val camera = CameraRule()

    /**
     * Builds a fresh MainActivity that is created, started and resumed.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun connect(activity: MainActivity) =
        activity.findViewById<Button>(R.id.viewActionConnectButton).performClick()

    @Test
    fun splashOpensMainScreenAfterTwoSeconds() {
        val splash = Robolectric.buildActivity(StartUpActivity::class.java).setup().get()
        // Two seconds of main-looper time let the splash's delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun connectOpensPreviewWithDeviceInfo() {
        val activity = main()
        connect(activity)
        var next: Intent? = null
        // nextStartedActivity takes the intent off the queue, so it is kept in next during the
        // same poll that sees it.
        CameraRule.waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        assertEquals(CameraPreviewActivity::class.java.name, next!!.component?.className)
        // A successful connect is expected to leave the camera's appStatus at "enter".
        assertEquals("enter", camera.camera.appStatus)
    }

    @Test
    fun connectOffTheCameraNetworkOpensWifiSettings() {
        // Overrides the gateway the rule set, so the app sees a network that is not the camera's.
        CameraRule.gateway("10.0.0.1")
        val activity = main()
        connect(activity)
        // No wait is needed: the Wi-Fi settings intent is expected right after the click.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun connectWithoutCameraAnswerShowsFailure() {
        // With the camera stopped, the connect click gets no answer.
        camera.camera.stop()
        val activity = main()
        connect(activity)
        // The failure shows up as a toast, which may come later than the click, hence the wait.
        CameraRule.waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(R.string.connec_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logButtonIsEnabledAfterAPreviewVisitAndCopiesItsLog() {
        // DebugLog lives as long as the process: start from an empty log.
        (DebugLog::class.java.getDeclaredField("buff").apply { isAccessible = true }.get(DebugLog) as StringBuilder).setLength(0)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val button = controller.get().findViewById<Button>(R.id.viewBtnLog)
        // With an empty log, the button starts disabled.
        assertFalse(button.isEnabled)
        runBlocking { CameraCompat.case.getDeviceInfo() }
        val preview = Robolectric.buildActivity(CameraPreviewActivity::class.java).setup()
        // Waiting for a client on the camera's event channel shows the preview got far enough to
        // write its log.
        CameraRule.waitFor { camera.camera.eventClients > 0 }
        preview.pause().stop().destroy()
        // Pausing and resuming MainActivity runs its resume handling again, which must now enable
        // the button.
        controller.pause().resume()
        assertTrue(button.isEnabled)
        button.performClick()
        val clipboard = controller.get().getSystemService(ClipboardManager::class.java)
        // The clipboard's first item must contain the text logged during the preview visit.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("onInitFinish:false"))
    }
}
