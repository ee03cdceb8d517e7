/*
 * Runs the Photos tab of MainActivity against real files in MediaStorage's folder, which is
 * registered with MediaStoreStandIn. open() clears that folder, writes three photos and one video,
 * opens the activity and selects the Photos tab. It then waits until the three photo rows are laid
 * out. Deletes go through two steps, the app's AlertDialog and then
 * MediaStoreStandIn.confirmDelete, and the tests check both the list and the folder afterwards.
 */
package com.renvofen.llcase

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.renvofen.gps.map.GpsVideoPlayerActivity
import com.renvofen.llcase.player.ExoPlayerActivity
import com.renvofen.llcase.ui.home.album.AlbumListAdapter
import com.renvofen.llcase.ui.home.album.MediaPreviewActivity
import com.renvofen.llcase.ui.home.album.MediaStorage
import com.renvofen.llcase.ui.widget.XViewPager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stub.android.MediaStoreStandIn
import stub.camera.CameraStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class LocalAlbumTest {
    private lateinit var activity: MainActivity
    /**
     * The getter builds a new File from MediaStorage.getPath() on each access.
     */
    private val dir get() = File(MediaStorage.getPath())

    @Before
    fun open() {
        // The folder must exist before it is registered and before files are written into it.
        dir.mkdirs()
        MediaStoreStandIn.register(dir)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Files left from an earlier test are deleted, so each test starts from exactly the files
        // written next.
        dir.listFiles()?.forEach { it.delete() }
        (1..3).forEach { CameraStandIn.writePhoto(File(dir, "2026_1217_12000${it}F.JPG"), java.awt.Color.ORANGE) }
        CameraStandIn.writeVideo(File(dir, "2026_1217_120100F.MP4"))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting selectedItemId switches to the Photos tab as a tap would.
        activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.photosFragment
        // Waits for the 3 photos to be both in the adapter and laid out as rows.
        CameraRule.waitFor { count() == 3 && list().childCount == 3 }
    }

    private fun list(): RecyclerView {
        val pager = activity.findViewById<XViewPager>(R.id.viewPagerView)
        // Here each pager page is itself the RecyclerView; the one whose left edge equals scrollX
        // is on screen.
        return (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX } as RecyclerView
    }

    /**
     * Gives 0 when the layout has no viewPagerView, so polling does not throw while the pager is
     * missing.
     */
    private fun count() = if (activity.findViewById<View?>(R.id.viewPagerView) == null) 0 else list().adapter?.itemCount ?: 0

    private fun menu(id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    @Test
    fun videosOpenTheGpsPlayerOrTheVideoPlayer() {
        // A second video is added with its modified time set to 0, so the video tab holds two
        // clips.
        CameraStandIn.writeVideo(File(dir, "2026_1217_120200F.MP4").apply { setLastModified(0) }, 0)
        activity.findViewById<XViewPager>(R.id.viewPagerView).setCurrentItem(1, false)
        CameraRule.waitFor { count() == 2 && list().childCount == 2 }
        // Each row is clicked in turn and the class of the activity it started is recorded.
        val opened = (0..1).map {
            list().getChildAt(it).performClick()
            shadowOf(activity).nextStartedActivity.component!!.className
        }
        // Comparing sets keeps the check independent of row order: one clip must open the GPS
        // player and the other ExoPlayerActivity.
        assertEquals(setOf(GpsVideoPlayerActivity::class.java.name, ExoPlayerActivity::class.java.name), opened.toSet())
    }

    @Test
    fun selectAllShareThenBackLeavesSelection() {
        list().getChildAt(0).performLongClick()
        // Selection mode hides the bottom navigation.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottomNavView).visibility)
        menu(R.id.menu_done_all)
        menu(R.id.menu_share)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        // After select-all, the share intent must carry all 3 photo URIs.
        assertEquals(3, share.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)
        list().getChildAt(0).performLongClick()
        // Back must close selection mode rather than the activity.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomNavView).visibility)
    }

    @Test
    fun deleteAfterBothConfirmationsRemovesTheFiles() {
        list().getChildAt(0).performLongClick()
        // In selection mode a click adds the row, so two photos are selected.
        list().getChildAt(1).performClick()
        menu(R.id.menu_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the work started by the first confirmation reach the MediaStore request.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The second confirmation, which the deletes wait for.
        MediaStoreStandIn.confirmDelete(activity)
        // 3 − 2 = 1 photo left in the list; the folder keeps that photo and the video, 2 files.
        CameraRule.waitFor { count() == 1 }
        assertEquals(2, dir.list()!!.size)
    }

    @Test
    fun photoPreviewSwipesAndClosesAfterTheLastDelete() {
        list().getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MediaPreviewActivity::class.java.name, intent.component?.className)
        // A rotation keeps the photos.
        val preview = Robolectric.buildActivity(MediaPreviewActivity::class.java, intent).setup().recreate().get()
        val pager = preview.findViewById<ViewPager>(R.id.viewPagerView)
        val toolbar = preview.findViewById<Toolbar>(R.id.toolbar)
        pager.currentItem = 2
        // The toolbar title must be the file name of the third item in the album list.
        assertEquals(File((list().adapter as AlbumListAdapter).data[2].filePath).name, toolbar.title)
        var last: Any? = null
        // Each round deletes the shown photo, so the pager count goes 2, 1, 0.
        repeat(3) { done ->
            toolbar.menu.performIdentifierAction(R.id.menu_delete, 0)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The reference check waits for a new delete request, because the previous request
            // stays in lastIntentSenderRequest.
            CameraRule.waitFor { shadowOf(preview).lastIntentSenderRequest.let { it != null && it !== last } }
            last = shadowOf(preview).lastIntentSenderRequest
            MediaStoreStandIn.confirmDelete(preview)
            // With done counting 0, 1, 2, the pager must drop to 2, 1 and then 0 pages.
            CameraRule.waitFor { pager.adapter!!.count == 2 - done }
        }
        // Deleting the last photo must close the preview.
        CameraRule.waitFor { preview.isFinishing }
        // Only the video is left in the folder.
        assertEquals(listOf("2026_1217_120100F.MP4"), dir.list()!!.toList())
        // The Photos tab drops what the preview deleted.
        CameraRule.waitFor { count() == 0 }
    }
}
