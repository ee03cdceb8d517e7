/*
 * Shows album items one per page in a ViewPager. The toolbar title tracks the selected page as
 * "position/count". The toolbar delete item asks for confirmation and then removes the current
 * item from the view model, from storage and from the list. start keeps the page id and item in
 * companion fields and puts the fragment on the back stack with its view model and first item set.
 * While attached, the window's status bar is black, and its earlier color is restored on detach.
 */
package com.renvofen.llcase.ui.camera.album

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renvofen.llcase.GlideApp
import com.renvofen.llcase.R
import com.renvofen.llcase.camera.AlbumItem
import com.renvofen.llcase.ui.BaseFragment
import com.renvofen.llcase.ui.home.album.MediaStorage
import com.renvofen.llcase.ui.media.MediaPreviewPagerAdapter
import uk.co.senab.photoview.PhotoView

class CameraMediaPreviewFragment : BaseFragment() {

    /**
     * Filled by start with a single item and handed to the adapter when the view is created;
     * onDelete removes entries from it and then calls notifyDataSetChanged.
     */
    var items: MutableList<AlbumItem> = mutableListOf()
    /**
     * Assigned by start before the transaction commits; a fragment built any other way throws on
     * delete because this is never set.
     */
    lateinit var viewModel: AlbumViewModel
    private lateinit var adapter: MediaPreviewPagerAdapter

    private fun load(imageView: ImageView, url: String) {
        GlideApp.with(requireContext())
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(requireView().findViewById<PhotoView>(R.id.photoView))
    }

    override fun layout(): Int {
        return R.layout.frg_camera_media_preview
    }

    /**
     * Builds the adapter from items, then wires page selection to the title and the toolbar menu
     * to deletion.
     */
    override fun onViewInit() {
        super.onViewInit()
        adapter = MediaPreviewPagerAdapter(items) {
        }
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                updatePageTitle(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
        // Only menu_delete is handled, and the listener returns false for every item, including
        // delete.
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_delete -> {
                    // 删除
                    AlertDialog.Builder(requireContext())
                        .setMessage(requireContext().getString(R.string.delete_file_tips))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            onDelete()
                        }
                        .show()
                }
            }
            false
        }
    }

    private fun updatePageTitle(position: Int) {
        // After the last item is removed the title is blanked instead of showing "1/0".
        if (items.isEmpty()) {
            requireView().findViewById<Toolbar>(R.id.toolbar).title = ""
            return
        }
        // Converts the zero-based pager index to one-based, so index 0 of three items gives "1/3";
        // a negative index is treated as 0.
        val pos = 1 + position.coerceAtLeast(0)
        requireView().findViewById<Toolbar>(R.id.toolbar).title =
            "$pos/${items.size}"
    }

    fun onDelete() {
        if (items.isNotEmpty()) {
            // The item under the pager's current index is flagged isSelect before onDeleteAction
            // runs, and that call receives only the page id and false.
            val item = items[requireView().findViewById<ViewPager>(R.id.viewPager).currentItem].apply {
                this.isSelect = true
            }
            viewModel.onDeleteAction(pid, false)
            MediaStorage.deleteMediaFile(
                requireContext(),
                arrayOf(item.filePath)
            )
            // The pager index is read again after the view model and storage calls, and that entry
            // is removed before the adapter refresh.
            items.removeAt(requireView().findViewById<ViewPager>(R.id.viewPager).currentItem)
            adapter.notifyDataSetChanged()

            // With nothing left the preview leaves by popping the back stack; otherwise the title
            // is rebuilt from whatever index the pager holds after the data change.
            if (items.isEmpty()) {
                // 空
                activity?.supportFragmentManager?.popBackStack()
            } else {
                updatePageTitle(requireView().findViewById<ViewPager>(R.id.viewPager).currentItem)
            }
        }
    }

    private fun onDownload() {
        if (items.isNotEmpty()) {
            val item = items[requireView().findViewById<ViewPager>(R.id.viewPager).currentItem].apply {
                this.isSelect = true
            }
            viewModel.onDeleteAction(pid, false)
            MediaStorage.deleteMediaFile(
                requireContext(),
                arrayOf(item.filePath)
            )
            items.removeAt(requireView().findViewById<ViewPager>(R.id.viewPager).currentItem)
            adapter.notifyDataSetChanged()

            if (items.isEmpty()) {
                // 空
                activity?.supportFragmentManager?.popBackStack()
            } else {
                updatePageTitle(requireView().findViewById<ViewPager>(R.id.viewPager).currentItem)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The companion fields outlive this instance, so the stored item is cleared here.
        albumItem = null
    }

    /**
     * Holds the status bar color from onAttach so onDetach can put it back.
     */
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
        /**
         * Companion state is written by start and shared by every instance of this fragment.
         */
        private var albumItem: AlbumItem? = null
        private var saveToAlbum = false
        private var pid = -1
        fun start(
            fragmentManager: FragmentManager?,
            containerViewId: Int,
            item: AlbumItem,
            pageId: Int,
            save: Boolean,
            viewModel: AlbumViewModel
        ) {
            // A null manager means nothing is stored and no fragment is shown.
            if (fragmentManager == null) return
            albumItem = item
            pid = pageId
            saveToAlbum = save
            // Added to the back stack under "preview", so the popBackStack in onDelete returns to
            // the previous screen.
            fragmentManager.beginTransaction()
                .addToBackStack("preview")
                .replace(
                    containerViewId,
                    CameraMediaPreviewFragment().apply {
                        this.viewModel = viewModel
                        items.add(item)
                    }
                )
                .commit()
        }
    }

}
