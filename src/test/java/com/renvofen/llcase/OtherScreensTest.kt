/*
 * Tests screens that CameraAlbumTest and LocalAlbumTest do not reach, with a CameraRule camera
 * running for each test. Local tests write a video file into external storage first. Camera tests
 * first fetch device info, then open pages of CameraAlbumActivity. The Downloader tests observe
 * its downloadEvent and wait for a Complete event. One of them uses its own socket server to keep
 * a transfer running while it is cancelled. confirm() presses OK and then runs the main looper, so
 * the work that OK posts is done before the next check.
 */
package com.renvofen.llcase

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Environment
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.renvofen.llcase.camera.AlbumItem
import com.renvofen.llcase.camera.download.FileDownload
import com.renvofen.llcase.player.ExoPlayerActivity
import com.renvofen.llcase.ui.camera.album.AlbumViewModel
import com.renvofen.llcase.ui.camera.album.CameraAlbumActivity
import com.renvofen.llcase.ui.camera.album.CameraAlbumAdapter
import com.renvofen.llcase.ui.camera.album.CameraAlbumFragment
import com.renvofen.llcase.ui.camera.album.CameraAviMediaPreviewFragment
import com.renvofen.llcase.ui.camera.album.Downloader
import com.renvofen.llcase.ui.camera.album.PreviewActivity
import com.renvofen.llcase.ui.camera.settings.BottomListDialog
import com.renvofen.llcase.ui.home.album.AviVideoPreviewActivity
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.camera.CameraStandIn

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    @get:Rule
    val camera = CameraRule()

    /**
     * Gives the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Creates the external storage folder if needed and writes clip.MP4 into it on each call.
     */
    private fun video(): File = File(Environment.getExternalStorageDirectory().apply { mkdirs() }, "clip.MP4").also { CameraStandIn.writeVideo(it, 0) }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs what the OK button posted, such as the delete.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun aviPreviewPlaysSharesAndDeletes() {
        val file = video()
        val from = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AviVideoPreviewActivity.open(from, file.path)
        // The preview is built from the intent that open() started.
        val activity = Robolectric.buildActivity(AviVideoPreviewActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        CameraRule.waitFor { activity.findViewById<View>(R.id.loadingView).visibility == View.GONE }
        shadowOf(activity).clickMenuItem(R.id.menu_share)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // A file the MediaStore does not know goes out through the app's own content uri.
        assertEquals("content", share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)?.scheme)
        shadowOf(activity).clickMenuItem(R.id.menu_delete)
        confirm()
        // Confirming the delete must remove the file and close the preview.
        assertFalse(file.exists())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraPreviewActivityIsReadOnly() {
        // coverUrl is set to the same URL as fileUrl.
        val item = AlbumItem().apply { fileUrl = "http://${camera.host}/SD/Photo/F/a.JPG"; coverUrl = fileUrl }
        val from = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        PreviewActivity.start(from, listOf(item), 0)
        val controller = Robolectric.buildActivity(PreviewActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        val toolbar = controller.get().findViewById<Toolbar>(R.id.toolbar)
        // For a.JPG under Photo/F the toolbar title is expected to read "aF.JPG".
        assertEquals("aF.JPG", toolbar.title)
        // The delete action is hidden, so the camera file cannot be removed from this screen.
        assertFalse(toolbar.menu.findItem(R.id.menu_delete).isVisible)
        // A rotation keeps the photo.
        controller.recreate()
        // After the recreate, the pager still holds one page.
        assertEquals(1, controller.get().findViewById<ViewPager>(R.id.viewPagerView).adapter?.count)
    }

    @Test
    fun exoPlayerPlaysAndGoesFullscreen() {
        val from = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ExoPlayerActivity.open(from, video().path, "clip.MP4")
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).setup().get()
        CameraRule.waitFor { activity.findViewById<View>(R.id.viewLoading).visibility == View.GONE }
        assertEquals("clip.MP4", activity.findViewById<TextView>(R.id.viewTextTitle).text)
        activity.findViewById<View>(R.id.exo_fullscreen).performClick()
        // Fullscreen switches to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Back leaves fullscreen and returns to sensor portrait, rather than closing the player.
        activity.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun cameraVideoPreviewPlaysAndDeletesOnTheCamera() {
        // Device info is fetched before the album opens, as in CameraAlbumTest.
        runBlocking { CameraCompat.case.getDeviceInfo() }
        val activity = Robolectric.buildActivity(CameraAlbumActivity::class.java).setup().get()
        // The lambda looks the fragment up again on each call, so it finds the fragment with
        // pageId 2 once that has been added.
        val page = { activity.supportFragmentManager.fragments.filterIsInstance<CameraAlbumFragment>().firstOrNull { it.pageId == 2 } }
        // Waits until that page's list has at least one item.
        CameraRule.waitFor { (page()?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) > 0 }
        val item = (page()!!.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as CameraAlbumAdapter).data[0]
        CameraAviMediaPreviewFragment.start(activity.supportFragmentManager, R.id.fragmentHostView, item, 2, page()!!.viewModel)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val host = activity.findViewById<View>(R.id.fragmentHostView)
        CameraRule.waitFor { host.findViewById<View>(R.id.loadingView).visibility == View.GONE }
        host.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_delete, 0)
        confirm()
        // The item's file must be gone from the camera's DCIM/F folder.
        CameraRule.waitFor { !camera.camera.folder.resolve("DCIM/F/${item.fileName}").exists() }
    }

    @Test
    fun bottomListDialogReturnsTheChosenRow() {
        val activity = Robolectric.buildActivity(CameraAlbumActivity::class.java).setup().get()
        var chosen = -1
        // The done callback receives the index of the chosen row.
        BottomListDialog(activity).setTitle("Resolution").setItems(listOf("A", "B", "C"), 0).setDoneButtonClickEvent { chosen = it }.show()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // The list is measured and laid out by hand so its rows exist as children; getChildAt(2)
        // would be null otherwise.
        list.measure(0, 0); list.layout(0, 0, 400, 600)
        // Clicking the third row and then done must report index 2.
        list.getChildAt(2).findViewById<View>(R.id.itemView).performClick()
        dialog.findViewById<ImageButton>(R.id.doneButton).performClick()
        assertEquals(2, chosen)
    }

    @Test
    fun downloaderDialogDownloadsAndReportsCompletion() {
        val activity = Robolectric.buildActivity(CameraAlbumActivity::class.java).setup().get()
        // The first name listed in the camera's Photo/F folder; first() throws if the folder is
        // empty.
        val name = camera.camera.folder.resolve("Photo/F").list()!!.first()
        val save = File(Files.createTempDirectory("d").toFile(), name)
        val downloader = Downloader(activity)
        var complete: AlbumViewModel.DownloadEvent.Complete? = null
        // observeForever needs no lifecycle owner, so events arrive while the test thread polls.
        downloader.downloadEvent.observeForever { if (it is AlbumViewModel.DownloadEvent.Complete) complete = it }
        downloader.addTask(listOf(FileDownload.Task("http://${camera.host}/SD/Photo/F/$name", save, AlbumItem())))
        // addTask must show the progress dialog at once.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        CameraRule.waitFor { complete != null }
        assertEquals(1, complete!!.success.size)
        // An equal length with the camera's file shows the whole file was saved.
        assertEquals(camera.camera.folder.resolve("Photo/F/$name").length(), save.length())
        // A second batch shows the dialog again.
        complete = null
        // The second task saves to again.JPG in the same temp folder.
        downloader.addTask(listOf(FileDownload.Task("http://${camera.host}/SD/Photo/F/$name", File(save.parent, "again.JPG"), AlbumItem())))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        CameraRule.waitFor { complete != null }
    }

    @Test
    fun downloaderCancelStopsTheTransferAndLeavesNoFile() {
        // Port 0 takes any free port, and the server listens on loopback only.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // A daemon thread does not keep the JVM alive if the transfer never ends.
        thread(isDaemon = true) {
            server.accept().use { socket ->
                val out = socket.getOutputStream()
                // Content-Length promises 1048576 bytes, which is 1024 × 1024.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 1048576\r\n\r\n".toByteArray())
                // 1024 chunks with a 20 ms pause each take at least 20 seconds, longer than
                // waitFor's 10-second limit, so the transfer is still running when it is
                // cancelled; runCatching ends the loop quietly once the client closes.
                runCatching { repeat(1024) { out.write(ByteArray(1024)); out.flush(); Thread.sleep(20) } }
            }
        }
        val activity = Robolectric.buildActivity(CameraAlbumActivity::class.java).setup().get()
        val save = File(Files.createTempDirectory("d").toFile(), "big.MP4")
        val downloader = Downloader(activity)
        var complete: AlbumViewModel.DownloadEvent.Complete? = null
        downloader.downloadEvent.observeForever { if (it is AlbumViewModel.DownloadEvent.Complete) complete = it }
        downloader.addTask(listOf(FileDownload.Task("http://127.0.0.1:${server.localPort}/big.MP4", save, AlbumItem())))
        // Some bytes must be on disk before the cancel, so the cancel hits a transfer already
        // running.
        CameraRule.waitFor { save.length() > 0 }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        CameraRule.waitFor { complete != null }
        // A cancelled task is reported as one failure, and its partial file is deleted.
        assertEquals(1, complete!!.fail.size)
        assertFalse(save.exists())
        server.close()
    }
}
