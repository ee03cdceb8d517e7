/*
 * Resource and theme helpers: they read a single theme attribute through a TypedArray (raw, as a
 * drawable, a dimension or a color), convert dp and sp values to whole pixels for the current
 * display metrics, and resolve color and string resource ids. Each TypedArray is recycled before
 * its value is returned.
 */
package com.renvofen.llcase.ex

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.annotation.StyleableRes

fun <T> Context.getAttrValue(@StyleableRes id: Int, block: (array: TypedArray) -> T): T {
    val array = theme.obtainStyledAttributes(intArrayOf(id))
    val t = block(array)
    // The array is recycled as soon as block returns, so block must not keep the TypedArray.
    array.recycle()
    return t
}

fun Int.toDrawableByAttr(context: Context): Drawable? {
    val array = context.theme.obtainStyledAttributes(intArrayOf(this))
    // Index 0 is the only attribute requested.
    val drawable = array.getDrawable(0)
    array.recycle()
    return drawable
}


fun Context.dp(value: Int): Int {
    // Scales by display density and truncates: 16 at density 2.0 gives 32, 3 at density 1.5 gives
    // 4.5 and so 4.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
    ).toInt()
}

fun Context.sp(value: Int): Int {
    // SP also scales by the user's font size setting, so the result can differ from dp.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, value.toFloat(), resources.displayMetrics
    ).toInt()
}

fun View.dp(value: Int): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics
    ).toInt()
}

fun View.sp(value: Int): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, value.toFloat(), context.resources.displayMetrics
    ).toInt()
}

infix fun Int.toDpByAttr(context: Context): Int {
    val array = context.theme.obtainStyledAttributes(intArrayOf(this))
    // Falls back to 0 pixels when the theme lacks the attribute.
    val result = array.getDimensionPixelSize(0, 0)
    array.recycle()
    return result
}

/**
 * 颜色资源转颜色
 */
infix fun Int.toColor(context: Context): Int {
    // Uses the theme-less getColor(int), so the color is not resolved against the context's theme.
    return context.resources.getColor(this)
}

/**
 * 主题属性的颜色 转 颜色值
 */
infix fun Int.toColorByAttr(context: Context): Int {
    val array = context.theme.obtainStyledAttributes(intArrayOf(this))
    // Returns -1, which as an ARGB int is opaque white, when the attribute holds no color.
    val result = array.getColor(0, -1)
    array.recycle()
    return result
}

/**
 * 颜色id转颜色
 */
infix fun Int.toColor(view: View): Int {
    return view.context.resources.getColor(this)
}

/**
 * 字符串资源 转 字符串
 */
infix fun Int.toString(context: Context): String {
    return context.getString(this)
}

infix fun Int.toDp(context: Context): Int {
    // Same conversion as Context.dp, in infix form.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), context.resources.displayMetrics
    ).toInt()
}
