/*
 * Small extension helpers for Android UI code: a lock-free lazy, a lambda form of
 * LiveData.observe, short and long toasts for a Context or Fragment, a View enabled flag that also
 * dims the view, and a MenuItem toggle that swaps and tints its icon.
 */
package com.renvofen.llcase.ex

import android.content.Context
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import kotlin.LazyThreadSafetyMode

/**
 * Uses LazyThreadSafetyMode.NONE, so the value must only be read from one thread.
 */
fun <T> lazyFast(block: () -> T) = lazy(
    LazyThreadSafetyMode.NONE,
    block
)

fun <T> LiveData<T>.observeS(owner: LifecycleOwner, block: (t: T) -> Unit) {
    observe(owner, Observer {
        block(it)
    })
}

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Context.toast(msg: Int) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Fragment.toast(msg: String) {
    // requireContext throws IllegalStateException when the fragment is not attached.
    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
}

fun Fragment.toast(msg: Int) {
    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
}

fun Context.toastCenter(msg: String) {
    // Centered toasts use LENGTH_LONG and zero offsets from the center.
    Toast.makeText(this, msg, Toast.LENGTH_LONG).apply {
        setGravity(Gravity.CENTER, 0, 0)
    }.show()
}

fun Context.toastCenter(msg: Int) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).apply {
        setGravity(Gravity.CENTER, 0, 0)
    }.show()
}

fun Fragment.toastCenter(msg: String) {
    Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).apply {
        setGravity(Gravity.CENTER, 0, 0)
    }.show()
}

fun Fragment.toastCenter(msg: Int) {
    Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).apply {
        setGravity(Gravity.CENTER, 0, 0)
    }.show()
}

var View.enable: Boolean
    set(value) {
        isEnabled = value
        // Disabled views are drawn at half opacity; the getter reads only isEnabled.
        alpha = if (value) 1.0F else 0.5F
    }
    get() = isEnabled


fun MenuItem.checked(color: Int, check: Int, normal: Int) {
    // Flips the check state first, so the icon chosen below matches the new state.
    isChecked = !isChecked
    setIcon(if (isChecked) {
        check
    } else {
        normal
    })
    // mutate gives this item its own drawable so the tint does not reach other users of the same
    // resource.
    DrawableCompat.setTint(icon.mutate(), color)
}
