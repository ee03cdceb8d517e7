/*
 * Shows one AVI recording in a full-screen player and lets the user delete it after a confirmation
 * dialog. The companion start builds the fragment, sets the item, page id and shared view model,
 * and then commits it, so these fields are ready before onViewInit reads them. onAttach saves the
 * activity's system UI flags and status bar colour, then switches to sensor orientation, immersive
 * full screen and a black status bar. onDetach puts the saved flags and colour back and locks the
 * screen to portrait. Deleting an item marks it selected, tells the view model, removes the media
 * and leaves the page.
 */
package com.renvofen.llcase.ui.camera.album

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import com.renvofen.llcase.R
import com.renvofen.llcase.camera.AlbumItem
import com.renvofen.llcase.player.AVIPlayerView
import com.renvofen.llcase.ui.BaseFragment
import com.renvofen.llcase.ui.home.album.MediaStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraAviMediaPreviewFragment : BaseFragment() {

    /**
     * Stays null unless start sets it, in which case the player gets no data source and deletion
     * does nothing.
     */
    private var albumItem: AlbumItem? = null
    /**
     * Page id handed to onDeleteAction; it stays -1 unless start sets it.
     */
    private var pid: Int = -1
    /**
     * Filled in onAttach and written back in onDetach, so these two fields carry the activity's
     * look across the fragment's lifetime.
     */
    private var lastSystemUiVisibility = 0
    private var lastStatusBarColor = 0
    lateinit var viewModel: AlbumViewModel

    override fun layout(): Int = R.layout.frg_camera_avi_media_preview

    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            if (it.itemId == R.id.menu_delete) {
                val message = requireContext().getString(R.string.delete_file_tips)
                AlertDialog.Builder(requireContext())
                    .setMessage(message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        onDelete()
                    }
                    .show()
            }
            // Returning false reports every menu click as not consumed, the delete item included.
            false
        }
        // A downloaded item plays from its local filePath; any other item plays from its fileUrl.
        albumItem?.let {
            val path: String = if (it.downloaded) {
                it.filePath
            } else {
                it.fileUrl
            }
            requireView().findViewById<AVIPlayerView>(R.id.playerView).setDataSource(path)
        }
    }

    private fun onDelete() {
        albumItem?.let {
            // The item is flagged selected before onDeleteAction, which is passed only the page id
            // and false.
            it.isSelect = true
            viewModel.onDeleteAction(pid, false)
            // Below Android 11 the file is deleted by its path and the page closes at once. From
            // Android 11 on, removal goes through the item's uri, and the page closes only if
            // remove2 returns true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {//r以前
                MediaStorage.deleteMediaFile(requireContext(), arrayOf(it.filePath))
                activity?.supportFragmentManager?.popBackStack()
            } else {
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        // With no uri nothing is removed and the page stays open, even though the
                        // view model has already been told.
                        val uri = it.uri ?: return@withContext
                        if (MediaStorage.remove2(requireActivity(), listOf(uri))) {
                            MediaStorage.remove2Refresh(arrayOf(it.filePath))
                            activity?.supportFragmentManager?.popBackStack()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Frees the player's resources once the view is gone.
        requireView().findViewById<AVIPlayerView>(R.id.playerView).release()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? Activity)?.let {
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            lastSystemUiVisibility = it.window.decorView.systemUiVisibility
            it.window.decorView.systemUiVisibility =
                (SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or SYSTEM_UI_FLAG_FULLSCREEN
                        or SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            it.window.apply {
                lastStatusBarColor = statusBarColor
                statusBarColor = Color.BLACK
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        (context as? Activity)?.let {
            // Locks the screen to portrait whatever orientation was in force before onAttach.
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            it.window.decorView.systemUiVisibility = lastSystemUiVisibility
            it.window.apply {
                statusBarColor = lastStatusBarColor
            }
        }
    }

    companion object {
        fun start(
            fragmentManager: FragmentManager?,
            containerViewId: Int,
            item: AlbumItem,
            pageId: Int,
            viewModel: AlbumViewModel
        ) {
            // The replace is added to the back stack under "preview", which is the entry that the
            // popBackStack calls above remove to return to the previous screen.
            fragmentManager?.beginTransaction()?.addToBackStack("preview")
                ?.replace(containerViewId, CameraAviMediaPreviewFragment().apply {
                    albumItem = item
                    this.pid = pageId
                    this.viewModel = viewModel
                })?.commit()
        }
    }

}
