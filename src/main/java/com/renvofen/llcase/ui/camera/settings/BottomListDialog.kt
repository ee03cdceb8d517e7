/*
 * Shows a bottom sheet of radio rows built from strings, lets the user pick one, and passes the
 * chosen position to a callback when done is tapped. The chainable setters store the title, items,
 * starting position and callback, and onCreate reads them, so they must be called before the
 * dialog is first shown. ListAdapter keeps the selected position and the row view that shows it.
 * Each ItemView reports taps to the adapter, which unchecks the row selected before. The close
 * button and back close the sheet without calling the callback.
 */
package com.renvofen.llcase.ui.camera.settings

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvofen.llcase.R

class BottomListDialog(context: Context) : BottomSheetDialog(context, R.style.BottomSheetDialogStyle) {

    private var _title: String = ""
    private var _items: List<String> = emptyList()
    /**
     * A value of -1 means nothing is preselected: no row is checked, onCreate skips the scroll,
     * and done passes -1 unless a row was tapped.
     */
    private var _currentItemPosition = -1
    private var _doneButtonClickEvent: ((Int) -> Unit)? = null

    fun setItems(items: List<String>, current: Int): BottomListDialog {
        _items = items
        _currentItemPosition = current
        return this
    }

    fun setTitle(title: String): BottomListDialog {
        _title = title
        return this
    }

    fun setDoneButtonClickEvent(event: (Int) -> Unit): BottomListDialog {
        _doneButtonClickEvent = event
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.dialog_bottom_list)
        super.onCreate(savedInstanceState)

        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.titleView).text = _title

        // The adapter gets its own copy of the items and starts with the preselected position as
        // its selection.
        val adapter = ListAdapter(_items.toMutableList(), _currentItemPosition)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = FullLinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Puts the selected row at the top of the list. For example, position 7 of 20 scrolls row
        // 7 flush with the top edge.
        if (_currentItemPosition >= 0) {
            moveToPosition(findViewById(R.id.recyclerView), _currentItemPosition)
        }

        findViewById<ImageButton>(R.id.doneButton).setOnClickListener {
            _doneButtonClickEvent?.invoke(adapter.selectPosition)
            dismiss()
        }

        // From here on, back and outside touches don't cancel the sheet by themselves, and
        // onBackPressed cancels it explicitly.
        setCancelable(false)
    }

    private fun moveToPosition(recyclerView: RecyclerView, position: Int) {
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
    }

    /**
     * Because onCreate calls setCancelable(false), it is the explicit cancel() that closes the
     * sheet on back, and the done callback does not run.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        cancel()
    }

    private class ListAdapter(
        private val data: MutableList<String>,
        var selectPosition: Int
    ) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * The row last tapped by the user, or the row bound as the selected one.
         */
        private var lastItemView: ItemView? = null

        /**
         * Tapping a different row unchecks the row selected before. The tapped row's position
         * becomes the one done reports.
         */
        private val click = fun(view: ItemView) {
            if (lastItemView != view) lastItemView?.reset()
            lastItemView = view
            selectPosition = view.position
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = ItemView(parent.context, click)
            return ViewHolder(itemView)
        }

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.contentView.setTitle(
                data[position],
                position
            )
            holder.contentView.setCheck(selectPosition == position)
            // lastItemView follows whichever recycled view now shows the selected row, so a later
            // tap on another row can uncheck it.
            if (selectPosition == position) lastItemView = holder.contentView
        }
    }

    private class ViewHolder(val contentView: ItemView) : RecyclerView.ViewHolder(contentView)

    @SuppressLint("ViewConstructor")
    private class ItemView(context: Context, click: (ItemView) -> Unit) : FrameLayout(context) {

        /**
         * Holds the adapter position from the last setTitle, which click reports as the selection.
         */
        var position = 0

        init {
            LayoutInflater.from(context).inflate(R.layout.item_botton_dialog, this, true)
            findViewById<LinearLayout>(R.id.itemView).setOnClickListener {
                // Flips the radio first, then tells the adapter which row was tapped.
                findViewById<RadioButton>(R.id.checkboxView).isChecked = !findViewById<RadioButton>(R.id.checkboxView).isChecked
                click(this)
            }
        }

        fun reset() {
            findViewById<RadioButton>(R.id.checkboxView).isChecked = false
        }

        fun setCheck(check: Boolean) {
            findViewById<RadioButton>(R.id.checkboxView).isChecked = check
        }

        fun setTitle(title: String, position: Int) {
            findViewById<TextView>(R.id.titleView).text = title
            this.position = position
        }
    }

    @SuppressLint("WrongConstant")
    private class FullLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
        /**
         * ItemView is built in code without layout params, so these defaults make each row fill
         * the list's width and wrap its height.
         */
        override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
            return RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        }
    }
}
