/*
 * Runs the camera settings screen against the camera from CameraRule. It checks the shown values,
 * list and text changes, format, factory reset, a change the camera rejects, and a pushed
 * timelapse event. Before each test the device info is fetched, the activity is set up and the
 * test waits for rows. rows(), click() and toast() work only on the rows currently laid out in the
 * RecyclerView and on the latest Robolectric dialog or toast.
 */
package com.renvofen.llcase

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.llcase.ui.camera.CameraPreviewActivity
import com.renvofen.llcase.ui.camera.settings.CameraSettingsActivity
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.CameraCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class SettingsTest {
    @get:Rule
    val camera = CameraRule()

    private lateinit var activity: CameraSettingsActivity

    @Before
    fun open() {
        runBlocking { CameraCompat.case.getDeviceInfo() }
        activity = Robolectric.buildActivity(CameraSettingsActivity::class.java).setup().get()
        CameraRule.waitFor { rows().isNotEmpty() }
    }

    private fun recycler() = activity.findViewById<RecyclerView>(R.id.recyclerView)

    /** Title and summary of each row on screen. */
    private fun rows(): List<Pair<String, String>> = (0 until recycler().childCount).map { i ->
        val row = recycler().getChildAt(i)
        // A row without a summary view gives an empty summary.
        row.findViewById<TextView>(R.id.viewTextTitle).text.toString() to
            (row.findViewById<TextView?>(R.id.viewTextSummary)?.text?.toString() ?: "")
    }

    private fun click(title: String) {
        (0 until recycler().childCount).map { recycler().getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.viewTextTitle).text == title }.performClick()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun toast(text: Int) {
        CameraRule.waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rowsShowTheCameraValuesAndAListChangeReachesIt() {
        assertTrue(activity.getString(R.string.settings_video_resolution) to "1080P30" in rows())
        assertTrue(activity.getString(R.string.settings_fw_version) to "FW-1.0.0" in rows())
        // The screen announces itself by setting the camera's Setting to enter. On back it becomes
        // exit, as the last test checks.
        assertEquals("enter", camera.camera.setting)
        click(activity.getString(R.string.settings_loop_recording))
        // Position 2 is expected to be 5MIN, the third of CameraStandIn's LoopingVideo items.
        dialog().listView.performItemClick(null, 2, 0)
        toast(R.string.operation_success)
        assertEquals("5MIN", camera.camera.menu("LoopingVideo").value)
    }

    @Test
    fun aChangeTheCameraDoesNotTakeShowsFailedAndRestoresTheRow() {
        // With the camera stopped, the change request gets no answer, so the app is expected to
        // report failure.
        camera.camera.stop()
        click(activity.getString(R.string.settings_loop_recording))
        dialog().listView.performItemClick(null, 2, 0)
        toast(R.string.operation_failed)
        // Rebinding the rows shows the value the screen still holds, which is the camera's default
        // 3MIN.
        recycler().adapter!!.notifyDataSetChanged()
        CameraRule.waitFor { activity.getString(R.string.settings_loop_recording) to "3MIN" in rows() }
    }

    @Test
    fun wifiNameInputChangesTheCameraSsid() {
        click(activity.getString(R.string.settings_wifi_name))
        // Spaces, & and # reach the camera intact only if the app encodes the value, because
        // CameraStandIn splits the raw query on & and URL-decodes each value.
        CameraRule.find(dialog().window!!.decorView, EditText::class.java)!!.setText("B22 Road&Cam #1")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast(R.string.operation_success)
        assertEquals("B22 Road&Cam #1", camera.camera.menu("Net.WIFI_AP.SSID").value)
    }

    @Test
    fun formatEmptiesTheCardOrTellsNoCard() {
        // CameraStandIn formats by deleting everything under its folder, and without a card it
        // answers FAILED.
        click(activity.getString(R.string.settings_format))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast(R.string.operation_success)
        assertTrue(camera.camera.folder.list()!!.isEmpty())
        ShadowToast.reset()
        camera.camera.hasSdCard = false
        click(activity.getString(R.string.settings_format))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast(R.string.operation_failed)
    }

    @Test
    fun factoryResetRestoresDefaults() {
        // Changed directly on the camera so the reset has something to undo. CameraStandIn's
        // FactoryReset puts every menu back to its default.
        camera.camera.menu("Exposure").value = "+1"
        click(activity.getString(R.string.settings_reset))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast(R.string.operation_success)
        assertEquals("0", camera.camera.menu("Exposure").value)
    }

    @Test
    fun timelapseBroadcastHidesTimelapseRowsAndBackEndsSettings() {
        val timelapse = activity.getString(R.string.settings_timelapse)
        assertTrue(rows().any { it.first == timelapse })
        // The preview beneath keeps the camera's event socket open.
        val preview = Robolectric.buildActivity(CameraPreviewActivity::class.java).setup()
        CameraRule.waitFor { camera.camera.eventClients > 0 }
        // Pushed over the event socket that the preview holds open. The settings screen is
        // expected to drop both timelapse rows.
        camera.camera.send("Timelapse", "disable")
        CameraRule.waitFor { rows().none { it.first == timelapse || it.first == activity.getString(R.string.settings_timelapse_interval) } }
        activity.onBackPressed()
        CameraRule.waitFor { activity.isFinishing }
        assertEquals("exit", camera.camera.setting)
        preview.pause().stop().destroy()
    }
}
