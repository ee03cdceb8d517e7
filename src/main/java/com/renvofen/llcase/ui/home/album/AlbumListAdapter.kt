/*
 * Feeds AlbumItemView cells from an in-memory list and runs a two-mode selection. In normal mode a
 * tap passes the item to clickEvent; a long press marks the item, reports it and switches
 * selectView on, after which taps only toggle each item's select flag. selectView is read both at
 * bind time and by the shared click handler. Every change to the list or to the mode calls
 * notifyDataSetChanged.
 */
package com.renvofen.llcase.ui.home.album

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class AlbumListAdapter(clickEvent: (Boolean, AlbumItemView.AlbumItem) -> Unit) :
    RecyclerView.Adapter<AlbumListAdapter.ViewHolder>() {

    class ViewHolder(context: Context) :
        RecyclerView.ViewHolder(AlbumItemView(context)) {
        val view = itemView as AlbumItemView
    }

    var selectView: Boolean = false
        set(value) {
            // Cells are rebound only when the mode actually changes, but setting it to false
            // always clears every select flag, even if it was already off.
            if (value != field) {
                field = value
                notifyDataSetChanged()
            }
            if (!value) {
                data.forEach {
                    it.select = false
                }
            }
        }

    /**
     * Long presses made while already in select mode match none of the branches and are ignored.
     */
    private val clickEventListener = { longClick: Boolean, item: AlbumItemView.AlbumItem? ->
        if (longClick && !selectView) {
            item?.let {
                it.select = true
                clickEvent.invoke(true, it)
            }
            selectView = true
        }

        if (!longClick && selectView) {
            item?.let { it.select = !it.select }
        }

        if (!longClick && !selectView) {
            item?.let { clickEvent.invoke(false, it) }
        }
        Unit
    }

    val data = arrayListOf<AlbumItemView.AlbumItem>()

    /**
     * Items are matched by filePath; paths not in the list are ignored, and nothing is redrawn
     * when none match.
     */
    fun removeItem(paths: Array<String>) {
        val findRes = data.filter {
            paths.contains(it.filePath)
        }
        if (findRes.isNotEmpty()) {
            data.removeAll(findRes)
            notifyDataSetChanged()
        }
    }

    fun selectAll(select: Boolean) {
        if (!selectView) return
        data.forEach {
            it.select = select
        }
        notifyDataSetChanged()
    }

    /**
     * Appends to the current list instead of replacing it, so submitting the same list twice shows
     * each item twice.
     */
    fun submitList(list: List<AlbumItemView.AlbumItem>) {
        data.addAll(list)
        notifyDataSetChanged()
    }

    fun getSelectItems(): List<AlbumItemView.AlbumItem> {
        return data.filter { it.select }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.context)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.view.checkView = selectView
        val item = data[position]
        // itemPosition is rewritten at each bind, so it holds the position the item was last bound
        // at.
        holder.view.data = item.apply { itemPosition = position }
        holder.view.clickEventListener = clickEventListener
    }
}
