/*
 * Shows one page of a camera album inside a pager. It lists AlbumItem entries from a shared
 * AlbumViewModel, either as a list (for the video types) or as a three-column grid. Loads go
 * through viewModel.getMediaFiles with this page's pageId, and results come back to
 * onMediaFilesLoad, which submits them to the adapter. Actions that the view model broadcasts are
 * handled only by the visible page or by the page whose pageId matches. viewModel is lateinit and
 * is assigned only in new_, so instances must be built there before onActivityCreated runs.
 */
package com.renvofen.llcase.ui.camera.album

import android.app.ProgressDialog
import android.os.Bundle
import android.util.TypedValue
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.llcase.R
import com.renvofen.llcase.camera.AlbumItem
import com.renvofen.llcase.player.ExoPlayerActivity
import com.renvofen.llcase.ui.SpaceLineItemDecoration
import com.renvofen.llcase.ui.ViewPagerFragment
import com.renvofen.llcase.ui.camera.album.AlbumViewModel.Action.Delete
import com.renvofen.llcase.ui.camera.album.AlbumViewModel.Action.Download
import com.renvofen.llcase.ui.camera.album.AlbumViewModel.Action.SelectAll
import com.renvofen.llcase.ui.camera.album.AlbumViewModel.Action.SelectView
import com.renvofen.llcase.ui.camera.album.AlbumViewModel.Action.SwitchCamera
import com.renvofen.llcase.ui.camera.album.AlbumViewModel.DownloadEvent.Complete
import com.renvofen.llcase.ui.widget.NiceLinearLayoutManager
import kotlin.LazyThreadSafetyMode
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO_EMR

class CameraAlbumFragment : ViewPagerFragment() {

    /**
     * Decides the layout manager and is passed to the adapter. It must be set before the lazy
     * adapter is first read, because the value is captured at that point.
     */
    var textModel = false
    lateinit var viewModel: AlbumViewModel
    /**
     * Replaced in onViewInit by the "id" argument, or by 2 when there are no arguments.
     */
    var pageId = 1
        private set

    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        ProgressDialog(requireContext()).apply { setCancelable(false) }
    }

    /**
     * On a click, non-preview items open the copy preview over the whole adapter data at the
     * clicked position. Preview videos are marked by URL and then played in ExoPlayerActivity.
     */
    internal val adapter: CameraAlbumAdapter by lazy(LazyThreadSafetyMode.NONE) {
        CameraAlbumAdapter(
            textModel, viewModel.itemClickEvent
        ) {
            if (!it.isPreviewVideo) {
                CopyCameraMediaPreviewFragment.start(
                    fragmentManager,
                    R.id.fragmentHostView,
                    adapter.data,
                    it.itemPosition,
                    pageId,
                    viewModel
                )
            } else {
                adapter.mark(it.fileUrl)
                ExoPlayerActivity.open(requireContext(), it.fileUrl, it.fileName)
            }
        }
    }

    /**
     * 相机预览切换了，相机系统中的相册也要同步切换（重新进入，或者重新加载数据）
     * 如果是可见状态，直接重新加载
     * 如果是不可见状态的，获取不到对应的Preview视图，保存标志，在显示的时候加载。’
     */
    private var needReloadMediaFileList: Boolean = false

    /**上次记录的切换状态**/
    private var currentCameraMediaSource = true
    /**
     * A reload happens only when current differs from last. For example, two switches while hidden
     * flip current back to its old value, so onViewStart skips the reload.
     */
    private var lastCameraMediaSource = currentCameraMediaSource

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When a download finishes, the rows refresh their download markers.
        viewModel.downloadEvent.observe(this) {
            if (it is Complete) {
                adapter.updateDownloadState()
            }
        }
    }

    override fun onViewStart() {
        super.onViewStart()
        // Handles a switch that arrived while this page was hidden, once the page is shown again.
        if (needReloadMediaFileList && currentCameraMediaSource != lastCameraMediaSource) {
            lastCameraMediaSource = currentCameraMediaSource
            adapter.clear()
            loadPageData("onViewStart")
        }
    }


    private fun bindEvent() {
        // SelectAll and SelectView reach only the visible page. Delete and Download reach only the
        // page whose pageId matches the event.
        viewModel.actionEvent.observe(this) { event ->
            when (event) {
                is SelectAll -> if (isVisibleToUser) {
                    adapter.selectAll(
                        event.select
                    )
                }

                is SwitchCamera -> {
                    currentCameraMediaSource = !currentCameraMediaSource
                    // A hidden page has no usable view, so the reload is deferred to onViewStart.
                    needReloadMediaFileList = !isVisibleToUser
                    if (isVisibleToUser) {
                        lastCameraMediaSource = currentCameraMediaSource
                        // Clearing first makes adapter.isEmpty() true, so loadPageData shows the
                        // full-page spinner.
                        adapter.clear()
                        loadPageData("SwitchCamera")
                    }
                }

                is Delete -> if (event.pageId == pageId) {
                    onDelete(event.showConfirmDialog)
                }

                is Download -> if (event.pageId == pageId) {
                    viewModel.download(adapter.getSelectItems())
                }

                is SelectView -> if (isVisibleToUser) {
                    adapter.selectView = event.open
                }

                else -> Unit
            }
        }
    }

    /**
     * Passed to the view model as the load callback. An empty result tells the adapter that no
     * more data will come.
     */
    internal suspend fun onMediaFilesLoad(list: List<AlbumItem>) {
        loadData(list)
        if (list.isEmpty()) {
            adapter.loadEnd()
        }
    }

    private fun loadPageData(tag: String) {
        // The spinner shows only when nothing is listed yet, so load-more requests do not cover
        // existing rows.
        if (adapter.isEmpty()) {
            requireView().findViewById<ProgressBar>(R.id.loadingView).isVisible = true
        }
        viewModel.getMediaFiles(pageId, ::onMediaFilesLoad)
    }


    private fun onDelete(showConfirmDialog: Boolean) {
        val list = adapter.getSelectItems()
        // With nothing selected, no dialog appears and nothing is deleted.
        if (list.isEmpty()) return
        if (!showConfirmDialog) {
            loadingDialog.show()
            // Without confirmation, the blocking dialog stays up until the view model's callback
            // removes the selected rows.
            viewModel.delete(list) {
                loadingDialog.cancel()
                adapter.removeSelectItem()
            }
            return
        }
        AlertDialog.Builder(requireContext()).apply {
            // Two or more items use the plural message with the count; exactly one uses the
            // singular message.
            val string = when (val count = list.size) {
                in 2..Integer.MAX_VALUE -> {
                    requireContext().getString(R.string.delete_files_tips, count.toString())
                }

                else -> requireContext().getString(R.string.delete_file_tips)
            }
            setMessage(string)
            setNegativeButton(android.R.string.cancel, null)
            setPositiveButton(android.R.string.ok) { _, _ ->
                loadingDialog.show()
                viewModel.delete(list) {
                    loadingDialog.cancel()
                    adapter.removeSelectItem()
                }
            }
        }.show()
    }

    override fun onViewInit() {
        super.onViewInit()
        pageId = arguments?.getInt(EX_ID) ?: 2
        bindEvent()
        // The grid gets a 2dp spacing decoration converted to pixels; at density 3.0 that is 6px.
        // The list mode gets none.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = if (textModel) {
            NiceLinearLayoutManager(context)
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .addItemDecoration(
                    SpaceLineItemDecoration(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 2.0f,
                            requireContext().resources.displayMetrics
                        ).toInt()
                    )
                )
            GridLayoutManager(context, 3)
        }
        // Scrolling to the end asks for more data through the same path as the first load.
        adapter.setLoadMoreEvent {
            loadPageData("more")
        }
        loadPageData("init")
    }

    internal suspend fun loadData(data: List<AlbumItem>) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            // The adapter is attached on the first data delivery only; later calls reuse it.
            if (adapter == null) {
                adapter = this@CameraAlbumFragment.adapter
            }
        }
        // Hides the spinner whether or not the list is empty.
        adapter.submitList(data)
        requireView().findViewById<ProgressBar>(R.id.loadingView).isVisible = false
    }

    override fun layout(): Int {
        return R.layout.frg_camera_album
    }

    companion object {

        private const val EX_ID = "id"

        fun new_(id: Int, viewModel: AlbumViewModel) = CameraAlbumFragment().apply {
            // Both video media types use the text list; every other id uses the grid.
            textModel = id == MEDIA_TYPE_VIDEO || id == MEDIA_TYPE_VIDEO_EMR
            arguments = bundleOf(
                EX_ID to id
            )
            this.viewModel = viewModel
        }
    }


}
