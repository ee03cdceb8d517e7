/*
 * A ViewPager whose swiping can be turned off. With scrollEnable false, both touch handlers return
 * false, so the pager neither intercepts nor consumes gestures while its children still get
 * touches.
 */
package com.renvofen.llcase.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class XViewPager @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    var scrollEnable: Boolean = true

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (scrollEnable) {
            super.onTouchEvent(ev)
        } else {
            false
        }

    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (scrollEnable) {
            super.onInterceptTouchEvent(ev)
        } else {
            false
        }
    }
}
