/*
 * Runs the camera preview screen against the camera that CameraRule provides; tests read and
 * change that camera's state through camera.camera. Each test sets up the one ActivityController
 * field through open(), which waits until the activity holds a socket on the camera's event port,
 * and close() takes the activity down after the test. The tests cover recording, photo capture
 * with and without a card, resolution and mode texts, GPS speed, events pushed from the camera,
 * the quick menu, camera switching, fullscreen rotation, Wi-Fi loss and going to the background.
 * Toasts and dialogs are read through Robolectric's shadows, so a test resets ShadowToast before
 * it waits for a second toast.
 */
package com.renvofen.llcase

import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import android.widget.TextView
import com.renvofen.llcase.ui.camera.CameraPreviewActivity
import com.renvofen.llcase.ui.widget.ActionButton
import com.renvofen.llcase.ui.widget.PressImageView
import com.solnevo.camera.gpsparser.DashboardView2
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.CameraCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    @get:Rule
    val camera = CameraRule()

    @Before
    fun connect() {
        // Blocks until CameraCompat.case.getDeviceInfo() returns. The controller field only builds
        // the activity, so none of the activity's lifecycle has run yet.
        runBlocking { CameraCompat.case.getDeviceInfo() }
    }

    /**
     * JUnit makes a new test instance for each test, so every test gets a freshly built activity.
     * setup() in open() then runs create, start and resume.
     */
    private val controller = Robolectric.buildActivity(CameraPreviewActivity::class.java)

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    private fun open(): CameraPreviewActivity {
        val activity = controller.setup().get()
        // In CameraStandIn, eventClients counts the sockets accepted on port 2020, and send writes
        // only to those sockets. Tests that push events therefore need this wait first.
        CameraRule.waitFor { camera.camera.eventClients > 0 }
        return activity
    }

    @Test
    fun shutterStartsAndStopsRecording() {
        val activity = open()
        val shutter = activity.findViewById<ActionButton>(R.id.viewActionShutterButton)
        // CameraStandIn toggles recording on Video=record and pushes the new record status. The
        // test treats the shutter being enabled again as the sign that the request has been
        // answered.
        shutter.performClick()
        CameraRule.waitFor { shutter.isEnabled }
        assertTrue(camera.camera.recording)
        assertTrue(shutter.working)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewRecStatus).visibility)
        val time = activity.findViewById<TextView>(R.id.textStatus)
        CameraRule.waitFor { time.text == "00:00:02" }
        // A second toggle stops recording, and CameraStandIn then adds a new MP4 under DCIM/F. The
        // timer text goes back to 00:00:00.
        shutter.performClick()
        CameraRule.waitFor { shutter.isEnabled && !shutter.working }
        assertFalse(camera.camera.recording)
        assertEquals("00:00:00", time.text)
    }

    @Test
    fun captureAddsPhotoOrTellsNoCard() {
        val activity = open()
        // Counts the files under Photo/F in the camera's folder. CameraStandIn's capture adds
        // exactly one JPG there for each successful request.
        val photos = { camera.camera.folder.resolve("Photo/F").list()!!.size }
        val before = photos()
        activity.findViewById<PressImageView>(R.id.viewActionCapture).performClick()
        CameraRule.waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(R.string.operation_success), ShadowToast.getTextOfLatestToast())
        assertEquals(before + 1, photos())
        // Clears the last toast, so the next wait sees only the toast for the capture without a
        // card.
        ShadowToast.reset()
        // Without a card, CameraStandIn answers capture with its "1 FAILED" reply, and the test
        // expects the app to show the no-card message for it.
        camera.camera.hasSdCard = false
        activity.findViewById<PressImageView>(R.id.viewActionCapture).performClick()
        CameraRule.waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun photoModeShowsPhotoResolutionsAndGpsSpeedShows() {
        val activity = open()
        // 1080P30 and 12M are the defaults of CameraStandIn's Videores and Imageres menus, so
        // switching to photo mode changes which of the two the text shows.
        CameraRule.waitFor { activity.findViewById<TextView>(R.id.viewTextRes).text == "1080P30" }
        activity.findViewById<PressImageView>(R.id.viewModePhoto).performClick()
        // The dashboard speed expected next is the RMC knots value times 1.852: 21.6 × 1.852 ≈
        // 40.0, shown as 40.
        CameraRule.waitFor { activity.findViewById<TextView>(R.id.viewTextRes).text == "12M" }
        // 21.6 knots in the camera's RMC sentence
        CameraRule.waitFor { activity.findViewById<DashboardView2>(R.id.viewDashboard).speed == 40 }
    }

    @Test
    fun recordingStartedOnTheCameraReachesTheApp() {
        val activity = open()
        // Pushes the record status over the event socket with no request from the app, so the
        // button and timer follow the camera's state. Standby resets the timer.
        camera.camera.send("Camera.Preview.MJPEG.status.record", "Recording")
        CameraRule.waitFor { activity.findViewById<ActionButton>(R.id.viewActionShutterButton).working }
        CameraRule.waitFor { activity.findViewById<TextView>(R.id.textStatus).text == "00:00:01" }
        camera.camera.send("Camera.Preview.MJPEG.status.record", "Standby")
        CameraRule.waitFor { activity.findViewById<TextView>(R.id.textStatus).text == "00:00:00" }
    }

    @Test
    fun quickMenuChangesTheResolution() {
        val activity = open()
        CameraRule.waitFor { activity.findViewById<TextView>(R.id.viewTextRes).text == "1080P30" }
        activity.findViewById<PressImageView>(R.id.viewActionShortcutMenuButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        CameraRule.waitFor { activity.findViewById<TextView>(R.id.viewTextRes).text == "720P30" }
        // Reads the camera's own menu value, so the change must have gone over CGI and not only to
        // the screen.
        assertEquals("720P30", camera.camera.menu("Videores").value)
    }

    @Test
    fun switchCameraMovesTheStreamToTheRearCamera() {
        val activity = open()
        activity.findViewById<PressImageView>(R.id.viewActionSwitchVideo).performClick()
        // CameraStandIn's setcamid accepts only front or rear. Waiting for the button to be
        // enabled again waits for that answer.
        CameraRule.waitFor { activity.findViewById<PressImageView>(R.id.viewActionSwitchVideo).isEnabled }
        assertEquals("rear", camera.camera.cameraId)
        assertTrue(CameraCompat.case.getRtspPreviewUrl().endsWith("/liveRTSP/av5"))
    }

    @Test
    fun fullscreenSwapsToTheLandscapeLayoutAndBackLeavesIt() {
        val activity = open()
        // A portrait change before any landscape one keeps the layout.
        controller.configurationChange(Configuration(activity.resources.configuration))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewTextAlbum).visibility)
        activity.findViewById<View>(R.id.viewActionFull).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(Configuration(activity.resources.configuration))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.viewTextAlbum).visibility)
        // Back in landscape asks for portrait instead of finishing the activity. The layout
        // changes only once the portrait configuration arrives.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange(Configuration(activity.resources.configuration))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewTextAlbum).visibility)
    }

    @Test
    fun losingWifiShowsLostDeviceAndCloses() {
        val activity = open()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // Calls onLost on every registered network callback. When Robolectric reports no active
        // network, a new ShadowNetwork with id 1 is passed instead.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork ?: ShadowNetwork.newInstance(1)) }
        CameraRule.waitFor { activity.isFinishing }
        assertEquals(activity.getString(R.string.lost_device), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun appGoingToTheBackgroundTellsTheCamera() {
        // Attaches the initializer so that ProcessLifecycleOwner is set up. The process counts as
        // in the background only after every started activity has stopped, which is why both the
        // preview and MainActivity are stopped.
        ProcessLifecycleOwnerInitializer().attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = open()
        controller.pause().stop()
        main.pause().stop()
        // ProcessLifecycleOwner dispatches its stop after a short delay, so this waits for
        // CameraStandIn's AppStatus to become exit. The preview is expected to be finishing by
        // then.
        CameraRule.waitFor { camera.camera.appStatus == "exit" }
        assertTrue(activity.isFinishing)
    }
}
