/*
 * Runs CameraAlbumActivity under Robolectric against the camera that CameraRule starts, and checks
 * what each action does to the camera's own folder. open() first calls
 * CameraCompat.case.getDeviceInfo() and exitPlaybackMode(). It then builds the activity and waits
 * until the page on screen holds 25 items with laid-out rows. The small helpers read whichever
 * pager page is on screen, so every check follows the tab the test has switched to. close() tears
 * the activity down through the same controller that open() set up.
 */
package com.renvofen.llcase

import android.app.ProgressDialog
import android.content.res.Configuration
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.renvofen.llcase.camera.AlbumItem
import com.renvofen.llcase.player.ExoPlayerActivity
import com.renvofen.llcase.ui.camera.album.CameraAlbumActivity
import com.renvofen.llcase.ui.camera.album.CameraAlbumAdapter
import com.renvofen.llcase.ui.camera.album.CameraAlbumFragment
import com.renvofen.llcase.ui.camera.album.CameraMediaPreviewFragment
import com.renvofen.llcase.ui.home.album.MediaStorage
import com.renvofen.llcase.ui.widget.XViewPager
import java.io.File
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.CameraCompat
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import uk.co.senab.photoview.PhotoView

/**
 * The qualifiers fix the screen size that every layout in these tests is measured against.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class CameraAlbumTest {
    @get:Rule
    val camera = CameraRule()

    /**
     * Only the controller is created with the test instance; setup() in open() creates, starts and
     * resumes the activity, and close() drives the same controller down.
     */
    private val controller = Robolectric.buildActivity(CameraAlbumActivity::class.java)
    private lateinit var activity: CameraAlbumActivity

    @Before
    fun open() {
        // runBlocking waits for both suspend calls, so the activity opens only after the camera
        // has answered them.
        runBlocking {
            CameraCompat.case.getDeviceInfo()
            CameraCompat.case.exitPlaybackMode()
        }
        activity = controller.setup().get()
        // childCount > 0 is needed as well as the item count, because the tests read getChildAt(0)
        // and that is null until the RecyclerView has laid out.
        CameraRule.waitFor { count() == 25 && list().childCount > 0 }
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    /** The list on the page shown. */
    private fun list(): RecyclerView {
        val pager = activity.findViewById<XViewPager>(R.id.viewPagerView)
        // The pager page whose left edge equals the pager's scrollX is the one on screen; first
        // throws NoSuchElementException if no child lines up.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }
        return page.findViewById(R.id.recyclerView)
    }

    /**
     * Gives 0 while the adapter is still unset, so waitFor can poll before the page has bound its
     * data.
     */
    private fun count() = list().adapter?.itemCount ?: 0

    /**
     * The cast fails if the shown page's adapter is not a CameraAlbumAdapter.
     */
    private fun items() = (list().adapter as CameraAlbumAdapter).data

    /**
     * Counts the entries in a folder under the camera's storage; the !! throws if that folder does
     * not exist.
     */
    private fun files(dir: String) = camera.camera.folder.resolve(dir).list()!!.size

    /**
     * performIdentifierAction runs the action toolbar's handler for that item as a tap would.
     */
    private fun menu(id: Int) = activity.findViewById<Toolbar>(R.id.actionToolbar).menu.performIdentifierAction(id, 0)

    /**
     * Presses OK on the newest dialog; the cast fails if the newest dialog is not an AlertDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * A long press on the first row's action view enters selection mode, which also shows the
     * action toolbar.
     */
    private fun longPressFirst() = list().getChildAt(0).findViewById<View>(R.id.viewItemAction).performLongClick()

    @Test
    fun videoTabListsTwoPagesWithDateHeaders() {
        // open() last called exitPlaybackMode(), so "enter" here can only come from the activity
        // switching the camera into playback.
        assertEquals("enter", camera.camera.playback)
        // Only the first row of a date group is expected to show its header, and the second row is
        // expected to hide it.
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById<TextView>(R.id.viewHeader).visibility)
        assertEquals(View.GONE, list().getChildAt(1).findViewById<TextView>(R.id.viewHeader).visibility)
    }

    @Test
    fun selectAllThenDeleteRemovesThemFromTheCamera() {
        longPressFirst()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.actionToolbar).visibility)
        menu(R.id.menu_done_all)
        // After select-all, every item in the adapter's data must carry the select flag.
        assertTrue(items().all { it.select })
        menu(R.id.menu_delete)
        confirm()
        // Waiting for an empty list comes before the folder check, so the deletes have finished on
        // the camera side.
        CameraRule.waitFor { count() == 0 }
        // Counting the camera folder rather than the list proves the files were removed on the
        // camera, not only from the screen.
        assertEquals(0, files("DCIM/F"))
    }

    @Test
    fun afterLeavingSelectAllDeletingOneRowDeletesThatFileOnly() {
        longPressFirst()
        menu(R.id.menu_done_all)
        // Back leaves selection mode and is expected to clear the select-all state.
        activity.onBackPressed()
        // The long press now selects only the first row, so one delete takes 25 down to 24.
        longPressFirst()
        menu(R.id.menu_delete)
        confirm()
        // 25 − 1 = 24, both in the list and in the camera's DCIM/F folder.
        CameraRule.waitFor { count() == 24 }
        assertEquals(24, files("DCIM/F"))
    }

    @Test
    fun downloadSavesTheSelectedFileAndMarksIt() {
        longPressFirst()
        val item = items().first()
        menu(R.id.menu_download)
        // The progress dialog must already be showing when the menu call returns.
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog && ShadowDialog.getLatestDialog().isShowing)
        // Completion means both that the item is flagged as downloaded and that the progress
        // dialog has closed.
        CameraRule.waitFor { item.downloaded && !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById<View>(R.id.viewDownloadDone).visibility)
        val saved = File(MediaStorage.getPath(), item.fileName)
        // The saved copy is expected under MediaStorage.getPath(), in a folder whose path contains
        // "DCIM/LLDv".
        assertTrue(saved.path.contains("DCIM/LLDv"))
        // An equal byte length with the camera's source file shows the whole file arrived.
        assertEquals(File(camera.camera.folder, "DCIM/F/${item.fileName}").length(), saved.length())
    }

    @Test
    fun photoPreviewDeletesTheShownPhoto() {
        // Pager index 2 is the photo tab; passing false switches at once, without a scroll
        // animation.
        activity.findViewById<XViewPager>(R.id.viewPagerView).setCurrentItem(2, false)
        // The photo tab holds 4 items, and all 4 rows must be laid out before row 0 is clicked.
        CameraRule.waitFor { count() == 4 && list().childCount == 4 }
        list().getChildAt(0).performClick()
        // Idling the main looper runs the fragment transaction that puts the preview into
        // fragmentHostView.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The preview stays usable after a rotation.
        RuntimeEnvironment.setQualifiers("+land")
        // configurationChange with the new landscape qualifiers applies a rotation to the running
        // activity, which must keep the preview and its toolbar.
        controller.configurationChange(Configuration(activity.resources.configuration))
        val preview = activity.findViewById<View>(R.id.fragmentHostView).findViewById<Toolbar>(R.id.toolbar)
        // The preview's toolbar sits inside fragmentHostView, apart from the album's action
        // toolbar.
        preview.menu.performIdentifierAction(R.id.menu_delete, 0)
        confirm()
        // 4 − 1 = 3 photos left in the camera's Photo/F folder.
        CameraRule.waitFor { files("Photo/F") == 3 }
    }

    @Test
    fun photoPreviewFragmentShowsTheGivenPhotoAndDeletesIt() {
        activity.findViewById<XViewPager>(R.id.viewPagerView).setCurrentItem(2, false)
        CameraRule.waitFor { count() == 4 && list().childCount == 4 }
        // The album page fragment with pageId 1 gives the view model that the preview is handed.
        val page = activity.supportFragmentManager.fragments.filterIsInstance<CameraAlbumFragment>().first { it.pageId == 1 }
        // Opens the preview fragment directly for the first item, without a row click.
        CameraMediaPreviewFragment.start(activity.supportFragmentManager, R.id.fragmentHostView, items()[0], 1, false, page.viewModel)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val host = activity.findViewById<View>(R.id.fragmentHostView)
        val pager = host.findViewById<ViewPager>(R.id.viewPager)
        // The preview pager must hold exactly one page, the photo it was given.
        assertEquals(1, pager.adapter!!.count)
        // CameraRule.find searches the pager's view tree; the wait ends once a PhotoView has a
        // drawable, that is, once the photo has loaded.
        CameraRule.waitFor { CameraRule.find(pager, PhotoView::class.java)?.drawable != null }
        host.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_delete, 0)
        confirm()
        CameraRule.waitFor { files("Photo/F") == 3 }
    }

    @Test
    fun videoOpensThePlayerAndSwitchCameraLoadsTheRearFolder() {
        // A plain click on a video row's action view opens the player, while a long press selects.
        list().getChildAt(0).findViewById<View>(R.id.viewItemAction).performClick()
        // nextStartedActivity takes the queued intent, so it is read only once and kept.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, intent.component?.className)
        // The player is built from the captured intent, so it gets the same extras the album sent.
        val player = Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).setup().get()
        CameraRule.waitFor { player.findViewById<View>(R.id.viewLoading).visibility == View.GONE }
        activity.findViewById<View>(R.id.switchCameraActionButton).performClick()
        // After the switch, the list must hold the 3 items whose URLs contain "/R/".
        CameraRule.waitFor { count() == 3 && items().all { it.fileUrl.contains("/R/") } }
    }

    @Test
    fun backLeavesPlaybackModeThenCloses() {
        // A single back press must leave playback mode and also finish the activity.
        activity.onBackPressed()
        CameraRule.waitFor { activity.isFinishing }
        // The camera is expected to have been told "exit" before the activity closes.
        assertEquals("exit", camera.camera.playback)
    }
}
