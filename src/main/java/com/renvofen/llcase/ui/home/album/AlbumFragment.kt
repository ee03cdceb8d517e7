/*
 * Shows one media type's album as a list, opening items on tap and sharing or deleting the
 * selected ones. The type comes from the arguments bundle that new_ fills, and it picks the list
 * loaded through AlbumViewModel. That view model is scoped to the activity, so sibling album pages
 * share it. Selection mode, share, delete and select-all arrive as events from it, and only the
 * visible page acts on them. Deletions reported by MediaStorage remove the matching rows from the
 * adapter.
 */
package com.renvofen.llcase.ui.home.album

import android.os.Build
import android.util.TypedValue
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import cn.renvofen.gps.map.GpsVideoPlayerActivity

import com.renvofen.llcase.R
import com.renvofen.llcase.player.ExoPlayerActivity
import com.renvofen.llcase.ui.SpaceLineItemDecoration
import com.renvofen.llcase.ui.ViewPagerFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumFragment : ViewPagerFragment() {
    companion object {
        private const val EX_TYPE = "type"
        fun new_(type: Int) = AlbumFragment().apply {
            arguments = bundleOf(EX_TYPE to type)
        }
    }

    override fun layout(): Int = R.layout.frg_album

    private lateinit var viewModel: AlbumViewModel
    private var type: Int = 1
    private lateinit var adapter: AlbumListAdapter

    override fun onViewInit() {
        super.onViewInit()
        // A check of true only tells the view model to enter selection mode. Otherwise a tap opens
        // the item: videos go to GpsVideoPlayerActivity when hasGps is true for the path and to
        // ExoPlayerActivity, titled by file name, otherwise; images open in MediaPreviewActivity
        // with the whole list and the tapped position.
        adapter = AlbumListAdapter { check, item ->
            if (check)
                viewModel.onCheckEvent(true)
            else {
                if (item.isVideo) {
                    when {
                        GpsVideoPlayerActivity.hasGps(item.filePath) ->
                            GpsVideoPlayerActivity.open(requireContext(), item.filePath)
                        else -> ExoPlayerActivity.open(
                            requireContext(),
                            item.filePath,
                            MediaStorage.run { item.filePath.getFileName() }
                        )
                    }
                } else {
                    MediaPreviewActivity.start(
                        requireContext(),
                        adapter.data,
                        item.itemPosition
                    )
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).run {
            adapter = this@AlbumFragment.adapter
            // Converts 5dp to whole pixels for the gap between rows, for example 10px at a display
            // density of 2.0.
            addItemDecoration(
                SpaceLineItemDecoration(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        5f,
                        requireContext().resources.displayMetrics
                    ).toInt()
                )
            )
        }
        viewModel =
            ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)

        // Without arguments the fragment throws IllegalArgumentException, so it must be created
        // through new_.
        arguments?.run {
            type = getInt(EX_TYPE)
            viewModel.getMedia(requireContext(), type)
                .observe(
                    this@AlbumFragment,
                    Observer {
                        adapter.submitList(it)
                    })
            viewModel.addObserver(
                this@AlbumFragment,
                object : AlbumViewModel.ActionEvent {
                    override fun onActionEvent(event: AlbumViewModel.Event) {
                        // The shared view model sends each event to every album page, so this
                        // check keeps hidden pages from acting on a selection they do not show.
                        if (isVisibleToUser) {
                            when (event) {
                                is AlbumViewModel.Event.Check -> { adapter.selectView = event.isCheck }
                                is AlbumViewModel.Event.Share -> onShare()
                                is AlbumViewModel.Event.Delete -> onDelete()
                                is AlbumViewModel.Event.SelectAll -> adapter.selectAll(event.select)
                            }
                        }
                    }
                })
            MediaStorage.addObserver(this@AlbumFragment, object : MediaStorage.MediaDataChangeEvent {
                override fun onMediaFileDelete(paths: Array<String>) {
                    adapter.removeItem(paths)
                }

                override fun onMediaFileAdd(path: String) {
                    TODO("not implemented")
                }
            })
        } ?: throw IllegalArgumentException("缺少参数 ->> 媒体类型")
    }

    private fun onDelete() {
        val selectItems = adapter.getSelectItems()
        if (selectItems.isEmpty()) {
            Toast.makeText(requireContext(), "选中项目为空！", Toast.LENGTH_SHORT).show()
            return
        }
        // Paths and URIs are copied in the same order before the dialog opens, so confirming acts
        // on the items that were selected when delete was requested.
        val paths = Array(selectItems.size) { selectItems[it].filePath }
        val uri = Array(selectItems.size) { selectItems[it].uri }
        AlertDialog.Builder(requireContext())
            .setMessage(
                when {
                    // With more than one item the message includes the count, so 3 selected items
                    // fill delete_files_tips with "3"; a single item uses delete_file_tips.
                    selectItems.size > 1 ->
                        requireContext().getString(
                            R.string.delete_files_tips,
                            selectItems.size.toString()
                        )
                    else -> requireContext().getString(
                        R.string.delete_file_tips
                    )
                }
            )
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(
                android.R.string.ok
            ) { _, _ ->
                when {
                    // Below Android 11 (API 30) files are deleted by path; from API 30 on they are
                    // removed by content URI.
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> {
                        MediaStorage.deleteMediaFile(requireContext(), paths)
                        viewModel.onCheckEvent(false)
                    }
                    else -> GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            // The list refresh and leaving selection mode happen only when remove2
                            // reports true; otherwise the selection stays as it was.
                            if (MediaStorage.remove2(requireActivity(), uri.toList())) {
                                MediaStorage.remove2Refresh(paths)
                                viewModel.onCheckEvent(false)
                            }
                        }
                    }
                }
            }.show()
    }

    /**
     * 分享多个文件
     */
    private fun onShare() {
        val selectItems = adapter.getSelectItems()
        if (selectItems.isEmpty()) {
            Toast.makeText(requireContext(), "选中项目为空！", Toast.LENGTH_SHORT).show()
            return
        }
        val builder = ShareCompat.IntentBuilder.from(requireActivity())
            .setType(if (type == 2) "video/*" else "image/*")
        selectItems.forEach {
            builder.addStream(MediaStorage.getUri(requireContext(), it.filePath))
        }
        startActivity(builder.intent)
        // Leaves selection mode right after the share chooser starts, whatever the user picks.
        viewModel.onCheckEvent(false)
    }


}
