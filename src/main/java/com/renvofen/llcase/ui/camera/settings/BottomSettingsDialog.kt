/*
 * A generic bottom sheet base in which subclasses supply a content layout id and a typed result.
 * onCreate builds a shared frame with close and done buttons and a title, inflates the subclass
 * layout into it, and can stretch the sheet. Pressing done passes the dialog and the value of
 * getResult() to the callback registered through setDoneButtonClickEvent. setTitle and the
 * callback should be set before the dialog is shown, because onCreate copies the title only once.
 */
package com.renvofen.llcase.ui.camera.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvofen.llcase.R

abstract class BottomSettingsDialog<T>(context: Context) :
    BottomSheetDialog(context, R.style.BottomSheetDialogStyle) {

    // 不占满
    protected val FULL_LAYOUT_HALF = 1

    // 占满
    protected val FULL_LAYOUT_ALL = 2

    private var doneClickEvent: ((BottomSettingsDialog<*>, T) -> Unit)? = null
    protected var _title: String = ""

    /**
     * Only one callback is kept, so a later call replaces the earlier one. The dialog is returned
     * so calls can be chained.
     */
    fun setDoneButtonClickEvent(event: (BottomSettingsDialog<*>, T) -> Unit): BottomSettingsDialog<*> {
        this.doneClickEvent = event
        return this
    }

    /**
     * INVISIBLE keeps the button's space in the layout. The ?. skips the change when the lookup
     * returns null.
     */
    protected fun hideDoneButton() {
        val doneButton = findViewById<ImageButton>(R.id.doneButton)
        doneButton?.visibility = View.INVISIBLE
    }

    protected open fun setTitleByInternal(title: String) {
        findViewById<TextView>(R.id.titleView).text = title
    }

    /**
     * Only stores the text. The shown code copies _title to the view only in onCreate, so later
     * calls do not change what is displayed.
     */
    fun setTitle(title: String): BottomSettingsDialog<*> {
        _title = title
        return this
    }

    /**
     * 设置对话框的内容视图。
     * @return 对话框的内容视图。
     */
    abstract fun contentLayout(): Int

    /**
     * 0 keeps the default sheet height. FULL_LAYOUT_HALF sets the height to match_parent.
     * FULL_LAYOUT_ALL does the same and also opens the sheet expanded.
     */
    protected open fun fullLayout() = 0

    /**
     * 接受结果。
     */
    abstract fun getResult(): T

    /**
     * 初始化。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.dialog_bottom_settings)
        val contentId = contentLayout()
        // Only -1 is rejected here; any other invalid id fails inside inflate instead.
        if (contentId == -1) {
            throw IllegalArgumentException("contentLayout 不可用")
        }
        // With attachToRoot set to true, the subclass layout becomes a child of the shared
        // contentView.
        LayoutInflater.from(context)
            .inflate(contentId, findViewById<LinearLayout>(R.id.contentView), true)

        super.onCreate(savedInstanceState)
        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageButton>(R.id.doneButton).setOnClickListener {
            doneButtonClickEvent()
        }
        val titleView = findViewById<TextView>(R.id.titleView)
        titleView.text = _title
        val fullLayout = fullLayout()
        if (fullLayout != 0) {
            // Looks up the Material container that BottomSheetDialog wraps around the content
            // view.
            val view = findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet)
            if (view != null) {
                val params = view.layoutParams
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                view.layoutParams = params
                if (fullLayout == FULL_LAYOUT_ALL) {
                    BottomSheetBehavior
                        .from(view).state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }

    /**
     * getResult() is read at click time. The dialog is not dismissed here, and the callback
     * receives it so it can do that itself.
     */
    open fun doneButtonClickEvent() {
        doneClickEvent?.invoke(this, getResult())
    }
}
