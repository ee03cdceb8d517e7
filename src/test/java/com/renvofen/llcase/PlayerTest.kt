/*
 * Drives the two video players under Robolectric, using MP4 files that CameraStandIn.writeVideo
 * builds in a fresh temp folder. The first test checks the plain player: which controls show, its
 * time texts, whether it plays on after its surface comes back, its 16:9 measuring and seeking.
 * The second checks the GPS player: it draws a track and one marker, shows speed and latitude, and
 * keeps the same activity through the rotation its fullscreen button asks for. Each check on
 * timing-dependent state goes through CameraRule.waitFor rather than asserting right after setup.
 */
package com.renvofen.llcase

import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import cn.renvofen.gps.map.GpsVideoPlayerActivity
import com.google.android.gms.maps.MapFragment
import com.renvofen.llcase.player.FixSurfaceView
import com.renvofen.llcase.player.IjkPlayerActivity
import com.solnevo.camera.gpsparser.DashboardView2
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.camera.CameraStandIn

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Each call makes a new temp folder, so no two clips share a path. records = 0 writes no GPS
     * box. The clip is ten seconds long (mvhd duration 10000 at timescale 1000), which is where
     * the expected "00:10" comes from.
     */
    private fun video(records: Int): File =
        File(Files.createTempDirectory("video").toFile(), "clip.MP4").also { CameraStandIn.writeVideo(it, records) }

    @Test
    fun videoPlayerPlaysPausesAndSeeksWithTheTimeText() {
        val intent = Intent(RuntimeEnvironment.getApplication(), IjkPlayerActivity::class.java)
            .putExtra("file", video(0).path).putExtra("file_name", "clip.MP4")
        val activity = Robolectric.buildActivity(IjkPlayerActivity::class.java, intent).setup().get()
        CameraRule.waitFor { activity.findViewById<View>(R.id.loadingView).visibility == View.GONE }
        val shown = { id: Int -> activity.findViewById<View>(id).visibility == View.VISIBLE }
        // The controls start hidden and a tap shows them with the pause button alone.
        assertEquals(listOf(false, false, false), listOf(R.id.playButton, R.id.pauseButton, R.id.positionTextView).map(shown))
        activity.findViewById<View>(R.id.playControllerAreaView).performClick()
        assertEquals(listOf(false, true, true), listOf(R.id.playButton, R.id.pauseButton, R.id.positionTextView).map(shown))
        val position = activity.findViewById<TextView>(R.id.positionTextView)
        // Playback counts as started once the position text reaches one second, and only then is
        // the duration text read.
        CameraRule.waitFor { position.text == "00:01" }
        assertEquals("00:10", activity.findViewById<TextView>(R.id.durationTextView).text)
        // When its surface comes back, the video plays on only if it was playing.
        val surface = activity.findViewById<FixSurfaceView>(R.id.surfaceView)
        val holder = shadowOf(surface).fakeSurfaceHolder
        // The callbacks are copied with toList before they are called, so a callback that adds or
        // removes itself while handling the destroy and create pair does not change the list being
        // walked.
        val surfaceBack = { holder.callbacks.toList().forEach { it.surfaceDestroyed(holder); it.surfaceCreated(holder) } }
        surfaceBack()
        // Playing on goes through the play button, which hides the controls.
        assertEquals(View.GONE, position.visibility)
        activity.findViewById<View>(R.id.playControllerAreaView).performClick()
        // Pausing first makes the play button the visible one. After the next surface round trip
        // it is still visible, which shows that a paused video does not resume.
        activity.findViewById<View>(R.id.pauseButton).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.playButton).visibility)
        surfaceBack()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.playButton).visibility)
        // Too tall for the display at full width, the surface keeps 16:9 at the given height.
        surface.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY))
        // Worked example: at the full 1600 width, 16:9 needs 900 rows, more than the 450 allowed.
        // So the height stays 450 and the width becomes 450 × 16 / 9 = 800.
        assertEquals(800 to 450, surface.measuredWidth to surface.measuredHeight)
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        // Drives the listener the way a user drag would: start tracking, a user-made progress
        // change to 50, then stop tracking. The expected 00:05 is half of the ten-second clip.
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(seekBar)
        listener.onProgressChanged(seekBar, 50, true)
        listener.onStopTrackingTouch(seekBar)
        CameraRule.waitFor { position.text == "00:05" }
    }

    @Test
    fun gpsPlayerDrawsTheTrackSpeedAndPosition() {
        // Five records give the polyline at least two points. The first latitude, 2232.0, read as
        // 22°32′, is about 22.533, hence the "Lat:22.5" prefix.
        val path = video(5).path
        val intent = Intent(RuntimeEnvironment.getApplication(), GpsVideoPlayerActivity::class.java)
            .putExtra(GpsVideoPlayerActivity.PATH, path)
        val controller = Robolectric.buildActivity(GpsVideoPlayerActivity::class.java, intent).setup()
        val activity = controller.get()
        val map = (activity.fragmentManager.findFragmentById(com.example.mapgooglelibrary.R.id.fragment) as MapFragment).map
        CameraRule.waitFor { map.polylines.isNotEmpty() && map.polylines[0].options.points.size >= 2 }
        assertEquals(1, map.markers.size)
        // Every record writeVideo makes has a speed of 20 + n, so any record fed to the dashboard
        // gives a positive speed.
        CameraRule.waitFor { activity.findViewById<DashboardView2>(R.id.viewDashboard).speed > 0 }
        assertTrue(activity.findViewById<TextView>(R.id.viewTextLat).text.startsWith("Lat:22.5"))
        activity.findViewById<View>(R.id.viewFullScreenButton).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.viewMapContainer).visibility)
        // The rotation that fullscreen asks for keeps the screen and its playing video.
        RuntimeEnvironment.setQualifiers("+land")
        // Building a Configuration from the updated resources passes the land qualifier to the
        // activity. assertSame then holds only if the controller did not recreate the activity for
        // this change.
        controller.configurationChange(Configuration(activity.resources.configuration))
        assertSame(activity, controller.get())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.viewMapContainer).visibility)
    }
}
