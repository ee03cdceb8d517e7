/*
 * Configures the shared media preview screen for camera album items by giving the base fragment a
 * data source. That source reads a list and start index that start copies into companion fields.
 * Deletion and download both flag the current AlbumItem as selected and hand the page id to the
 * album view model. The menu shows download and hides share. As in the other preview, the status
 * bar is black while attached.
 */
package com.renvofen.llcase.ui.camera.album

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Menu
import androidx.fragment.app.FragmentManager
import com.renvofen.llcase.R
import com.renvofen.llcase.camera.AlbumItem
import com.renvofen.llcase.ui.media.DataSourceDelegate
import com.renvofen.llcase.ui.media.MediaPreviewFragment
import com.renvofen.llcase.ui.media.PreviewItem

class CopyCameraMediaPreviewFragment : MediaPreviewFragment() {

    /**
     * Both delete callbacks ignore the url and uri they receive and act on the base fragment's
     * current item; deleteMedia2 reports true regardless.
     */
    private val dataSourceDelegate = object : DataSourceDelegate {
        override fun getMediaList(): List<PreviewItem> {
            return mediaList ?: listOf()
        }

        override fun deleteMedia(url: String) {
            delete()
        }

        override suspend fun deleteMedia2(url: String, file: Uri): Boolean {
            delete()
            return true
        }

        // The start position that start stored, not the live page.
        override fun getCurrentIndex(): Int {
            return which
        }

        // Popping the back stack closes the preview once the base reports no media left.
        override fun onEmpty() {
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    /**
     * Registered during construction, so the delegate is in place before any lifecycle callback
     * runs.
     */
    init {
        setDataSourceDelegate(dataSourceDelegate)
    }

    override var hideTitle: Boolean = true

    private fun delete() {
        val curr = currentItem
        // -1 means there is no current item. getOrNull guards an index past the list, and an entry
        // that is not an AlbumItem is not flagged, though onDeleteAction is still called.
        if (curr == -1) return
        (mediaList?.getOrNull(curr) as? AlbumItem)?.apply {
            isSelect = true
        }
        viewModel.onDeleteAction(pid, false)
    }

    private fun download() {
        val curr = currentItem
        if (curr == -1) return
        (mediaList?.getOrNull(curr) as? AlbumItem)?.apply {
            isSelect = true
        }
        viewModel.onDownloadAction(pid)
    }

    override fun onMenuCreate(menu: Menu) {
        super.onMenuCreate(menu)
        menu.findItem(R.id.menu_download)?.isVisible = true
        menu.findItem(R.id.menu_share)?.isVisible = false
    }

    /**
     * The base class handles the click first; only the download id adds work here.
     */
    override fun onMenuItemClick(id: Int) {
        super.onMenuItemClick(id)
        if (id == R.id.menu_download) {
            download()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the companion list when this fragment is destroyed.
        mediaList = null
    }
    /**
     * Set only by start, before the transaction commits.
     */
    private lateinit var viewModel: AlbumViewModel

    private var lastStatusBarColor = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? Activity)?.window?.let {
            lastStatusBarColor = it.statusBarColor
            it.statusBarColor = Color.BLACK
        }
    }

    override fun onDetach() {
        super.onDetach()
        (context as? Activity)?.window?.let {
            it.statusBarColor = lastStatusBarColor
        }
    }

    companion object {
        private var mediaList: MutableList<PreviewItem>? = null
        private var which = 0
        private var pid = -1
        fun start(
            fragmentManager: FragmentManager?,
            containerViewId: Int,
            list: List<PreviewItem>,
            position: Int,
            pageId: Int,
            viewModel: AlbumViewModel
        ) {
            if (fragmentManager == null) return
            // The caller's list is copied into a fresh mutable list, so this class holds its own
            // list object.
            mediaList = mutableListOf<PreviewItem>().apply { addAll(list) }
            which = position
            pid = pageId
            fragmentManager.beginTransaction()
                .addToBackStack("preview")
                .replace(
                    containerViewId,
                    CopyCameraMediaPreviewFragment().apply {
                        this.viewModel = viewModel
                    }
                )
                .commit()
        }
    }

}
