/*
 * Shows album items as a RecyclerView list, either as AlbumItemView cells or as AlbumItemTextView
 * rows depending on textModel, with date headers and a multi-select mode. submitList merges new
 * items into data, rebuilds headerMap from each item's modifiyTime and sets the loader to idle.
 * Binding near the tail then fires loadMoreEvent once, until loadIdle, loadEnd or submitList
 * changes the status again. All clicks pass through one shared listener, and partial refreshes use
 * payload codes so that rows are not fully rebound.
 */
package com.renvofen.llcase.ui.camera.album

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.llcase.camera.AlbumItem
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

//相机相册适配器
class CameraAlbumAdapter(
    private val textModel: Boolean,
    private val event: AlbumItemView.ClickEvent<AlbumItem?>,
    private val clickEvent: (AlbumItem) -> Unit
) : RecyclerView.Adapter<CameraAlbumAdapter.AlbumViewHolder>() {

    /**
     * Called from onBindViewHolder when a row near the end is bound; when null, no paging request
     * is made.
     */
    private var loadMoreEvent: (() -> Unit)? = null
    var selectView = false
        set(value) {
            // Refreshes rows only on a real change. Leaving select mode clears every item's flag,
            // rows off screen included.
            if (value != field) {
                field = value
                if (!value) data.forEach { it.select = false }
                notifyItemRangeChanged(0, itemCount, 0)
            }
        }
    /**
     * Items in display order. headerMap keys index into this list, so every change to it is
     * followed by updateHeader or a clear.
     */
    val data = arrayListOf<AlbumItem>()
    private val loadMoreTriggerSize = 5
    /**
     * Starts at LoadEnd, so no load-more request fires before the first submitList sets the status
     * to idle.
     */
    private var loadStatus = LoadEnd

    /**
     * Compared with each item's fileUrl; only matching rows show the mark.
     */
    private var markPath = ""
    companion object {
        /**
         * Payload codes for partial refreshes. The select-mode refresh sends 0, which falls into
         * the last branch of the payload bind.
         */
        private const val AlbumMultiTypeDownloadState = 1
        private const val AlbumMultiTypeMark = 2
        private const val LoadIdle = -1
        private const val LoadEnd = 1
        private const val LoadLoading = 0
    }


    /**
     * Refreshes the whole range, so the previously marked row is cleared as well as the new one
     * shown.
     */
    fun mark(path: String) {
        markPath = path
        notifyItemRangeChanged(0, itemCount, AlbumMultiTypeMark)
    }

    /**
     * Maps a position in data to the formatted date shown above it; only the first row of each
     * date run has an entry.
     */
    private val headerMap = linkedMapOf<Int, String>()//分类头

    private val clickEventListener = object : AlbumItemView.ClickEvent<AlbumItem?> {
        // A long click outside select mode selects the item before select mode turns on, and the
        // setter clears flags only when leaving, so the item stays selected. event is called in
        // every case, after the local change.
        override fun onClick(longClick: Boolean, item: AlbumItem?) {
            if (longClick && !selectView) {
                item?.select = true
                selectView = true
            }

            if (!longClick && selectView)
                item?.run {
                    select = !select
                }
            if (!longClick && !selectView) {
                item?.run {
                    clickEvent(this)
                }
            }

            event.onClick(longClick, item)
        }
    }

    fun isEmpty() = data.isEmpty()

    fun loading() {
        loadStatus = LoadLoading
    }

    fun loadIdle() {
        loadStatus = LoadIdle
    }

    fun loadEnd() {
        loadStatus = LoadEnd
    }

    /**
     * Headers are rebuilt because the positions of the remaining items shift after removal.
     */
    fun removeSelectItem() {
        if (getSelectItems().isNotEmpty()) {
            data.removeAll(getSelectItems())
            updateHeader()
            notifyDataSetChanged()
        }
    }

    fun clear() {
        data.clear()
        headerMap.clear()
        notifyDataSetChanged()
    }

    fun getLoadMoreEvent(): (() -> Unit)? {
        return loadMoreEvent
    }

    fun setLoadMoreEvent(loadMoreEvent: (() -> Unit)?) {
        this.loadMoreEvent = loadMoreEvent
    }

    /**
     * Even an empty list sets the loader back to idle, so the next bind near the end can request
     * again.
     */
    suspend fun submitList(list: List<AlbumItem>) {
        if (list.isNotEmpty()) {
            // Merging through a set drops incoming items equal to ones already held. Existing
            // items keep their order and new ones are appended. The list the RecyclerView reads
            // is changed back on the caller's thread.
            val albums = withContext(Dispatchers.IO) {
                data.toMutableSet().let {
                    it.addAll(list)
                    it.toList()
                }
            }
            data.clear()
            data.addAll(albums)
            updateHeader()
            notifyDataSetChanged()
        }
        loadIdle()
    }

    /**
     * Compares each date only with the previous item's date. For days A, A, B, A this gives
     * headers at positions 0, 2 and 3.
     */
    private fun updateHeader() {
        headerMap.clear()
        var lastTime = ""
        data.forEachIndexed { pos, album ->
            SimpleDateFormat("yyyy-MM-dd").format(album.modifiyTime).apply {
                if (this != lastTime) {
                    headerMap[pos] = this
                    lastTime = this
                }
            }
        }
    }

    fun updateDownloadState() {
        notifyItemRangeChanged(0, itemCount, AlbumMultiTypeDownloadState)
    }

    override fun getItemCount() = data.size

    /**
     * Does nothing outside select mode.
     */
    fun selectAll(select: Boolean) {
        if (!selectView)
            return
        data.forEach {
            it.select = select
        }
        notifyItemRangeChanged(0, itemCount, 0)
    }

    fun getSelectItems() = data.filter { it.select }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        return if (textModel)
            ViewHolderText(parent.context)
        else
            ViewHolder(parent.context)
    }

    /**
     * A full bind clears the item's select flag outside select mode and stores its current
     * position on the item.
     */
    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        holder.setSelectMode(selectView)
        val item = data[position]
        holder.setHeader(headerMap[position] ?: "")
        holder.setMark(markPath == data[position].fileUrl)
        if (!selectView) {
            item.select = false
        }
        item.itemPosition = position
        holder.bind(item, clickEventListener as AlbumItemView.ClickEvent<AlbumItemView.ItemData?>)

        // With 20 items and a trigger size of 5, binding positions 15 to 19 fires the request, and
        // only when there are more than 5 items. The status becomes loading first, so later binds
        // do not fire it again.
        if (loadStatus == LoadIdle
            && position >= itemCount - loadMoreTriggerSize
            && itemCount > loadMoreTriggerSize
        ) {
            loadStatus = LoadLoading
            loadMoreEvent?.invoke()
        }
    }

    /**
     * Only the first payload is checked; any other code, such as 0, refreshes select mode only.
     */
    override fun onBindViewHolder(
        holder: AlbumViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isNotEmpty()){
            if (payloads.first() == AlbumMultiTypeDownloadState) {
                holder.updateDownloadState()
            }
            else if (payloads.first() == AlbumMultiTypeMark){
                holder.setMark(markPath == data[position].fileUrl)
            }
            else {
                if (!selectView) {
                    data[position].select = false
                }
                holder.setSelectMode(selectView)
            }
        }
        else {
            // The base class forwards to the two-argument bind, so this is a full bind.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    /**
     * Grid holder; setHeader and setMark have no effect here.
     */
    class ViewHolder(context: Context) : AlbumViewHolder(AlbumItemView(context)) {
        val view = itemView as AlbumItemView
        override fun setSelectMode(select: Boolean) {
            view.selectView = select
        }

        override fun updateDownloadState() {
            view.updateDownloadState()
        }

        override fun bind(
            data: AlbumItemView.ItemData,
            event: AlbumItemView.ClickEvent<AlbumItemView.ItemData?>
        ) {
            view.data = data
            view.clickEventListener = event
        }

        override fun setHeader(header: String) {

        }

        override fun setMark(mark: Boolean) {

        }
    }

    /**
     * Text holder; it shows both the date header and the mark icon.
     */
    class ViewHolderText(context: Context) : AlbumViewHolder(AlbumItemTextView(context)) {
        val view = itemView as AlbumItemTextView
        override fun setSelectMode(select: Boolean) {
            view.selectView = select
        }

        override fun updateDownloadState() {
            view.updateDownloadState()
        }

        override fun setMark(mark: Boolean) {
            view.updateMarkIcon(mark)
        }

        override fun bind(
            data: AlbumItemView.ItemData,
            event: AlbumItemView.ClickEvent<AlbumItemView.ItemData?>
        ) {
            view.data = data
            view.clickEventListener = event
        }

        override fun setHeader(header: String) {
            view.setHeader(header)
        }
    }

    /**
     * Lets the adapter drive both holder kinds through the same calls, whichever one textModel
     * picked.
     */
    abstract class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun setSelectMode(select: Boolean)
        abstract fun updateDownloadState()
        abstract fun setHeader(header: String)
        abstract fun setMark(mark: Boolean)
        abstract fun bind(
            data: AlbumItemView.ItemData,
            event: AlbumItemView.ClickEvent<AlbumItemView.ItemData?>
        )
    }
}
