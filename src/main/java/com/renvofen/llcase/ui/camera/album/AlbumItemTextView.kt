/*
 * A list row that shows one media item's file name, size, download-done marker, an optional
 * header, a mark icon and a selection checkbox, with a divider drawn along its bottom edge.
 * Setting data fills the views from an AlbumItemView.ItemData. selectView shows or hides the
 * checkbox and copies in the item's checked state. Taps on the action view flip a visible checkbox
 * and then report to clickEventListener with longClick false. Long presses report with true. Until
 * the listener is assigned, clicks only flip the checkbox.
 */
package com.renvofen.llcase.ui.camera.album

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.renvofen.llcase.R
import kotlinx.android.synthetic.main.view_album_item_text.view.*

/**
 *
 * 相册条目
 */
class AlbumItemTextView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(
        context,
        attrs,
        defStyleAttr
    ) {

    // Turning selection on copies data's checked state into the checkbox, or false when data is
    // null; turning it off only hides the box.
    var selectView: Boolean = false
        set(value) {
            field = value
            viewCheckbox.visibility = if (value) View.VISIBLE else View.GONE

            if (value) {
                viewCheckbox.isChecked = (data?.isChecked ?: false)
            }
        }

    lateinit var clickEventListener: AlbumItemView.ClickEvent<AlbumItemView.ItemData?>
    private val paint = Paint()

    init {
        paint.color = Color.parseColor("#20000000")
        // FrameLayout skips onDraw by default, so without this the divider line would never be
        // drawn.
        this.setWillNotDraw(false)
        LayoutInflater.from(context).inflate(R.layout.view_album_item_text, this, true)

        // The checkbox flips before the listener is called, so the listener already sees the new
        // on-screen state.
        viewItemAction.setOnClickListener {
            if (viewCheckbox.visibility == View.VISIBLE) {
                viewCheckbox.isChecked = !viewCheckbox.isChecked
            }
            if (::clickEventListener.isInitialized) {
                clickEventListener.onClick(false, data)
            }
        }

        viewItemAction.setOnLongClickListener {
            if (::clickEventListener.isInitialized) {
                clickEventListener.onClick(true, data)
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 底部分隔线
        canvas.drawLine(0f, height.toFloat() - 1, width.toFloat() + 100, height.toFloat(), paint)
    }

    // A null value leaves the views showing whatever they held before; a non-null item must have a
    // non-null image or the !! throws.
    var data: AlbumItemView.ItemData? = null
        set(value) {
            field = value
            if (value != null) {
                viewTextName.text = getName(value.image!!)
                viewCheckbox.isChecked = (value.isChecked)
                viewTextSize.text = value.getSizeText(context)
                viewDownloadDone.visibility = if (value.isDownload) View.VISIBLE else View.GONE
            }
        }

    // Rereads isDownload from the current data, so the marker can be refreshed without rebinding;
    // null data hides it.
    fun updateDownloadState() {
        viewDownloadDone.visibility = if (data?.isDownload ?: false) View.VISIBLE else View.GONE
    }

    private fun getName(path: String): String {
        // For "/a/b/c.mp4" the last slash is at 4, so i is 5 and the result is "c.mp4"; with no
        // slash, lastIndexOf gives -1, i is 0 and the whole path is returned.
        val i = path.lastIndexOf("/") + 1;
        return path.substring(i);
    }

    // An empty string hides the header view entirely rather than showing a blank one.
    fun setHeader(header: String) {
        if (header.isNotEmpty()) {
            viewHeader.visibility = View.VISIBLE
            viewHeader.text = header
        } else {
            viewHeader.visibility = View.GONE
        }
    }

    fun updateMarkIcon(visible: Boolean) {
        viewMark.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
