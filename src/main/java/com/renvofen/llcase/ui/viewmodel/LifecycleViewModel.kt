package com.renvofen.llcase.ui.viewmodel

import android.content.Context
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/** Keeps its owner and context, hands on the owner's lifecycle events and releases at ON_DESTROY. */
open class LifecycleViewModel(val lifecycleOwner: LifecycleOwner, val context: Context) {

    init {
        lifecycleOwner.lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                onLifecycleChange(event)
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                    release()
                }
            }
        })
    }

    open fun onLifecycleChange(event: Lifecycle.Event) {}

    open fun release() {}
}
