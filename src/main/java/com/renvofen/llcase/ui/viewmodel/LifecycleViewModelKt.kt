/*
 * Creates view models by reflection, choosing a public constructor by its parameter types; if no
 * such constructor exists, getConstructor throws NoSuchMethodException.
 */
@file:JvmName("LifecycleViewModelKt")

package com.renvofen.llcase.ui.viewmodel

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

/**
 * The type needs a public constructor that takes only a LifecycleOwner.
 */
inline fun <reified T: LifecycleViewModel> LifecycleOwner.viewModel() : T {
    return T::class.java.getConstructor(LifecycleOwner::class.java).newInstance(this)
}
inline fun <reified T: LifecycleViewModel> FragmentActivity.viewModel() : T {
    return T::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java).newInstance(this, this)
}
inline fun <reified T: LifecycleViewModel> Fragment.viewModel() : T {
    // requireContext throws IllegalStateException when the fragment is not attached to a context.
    return T::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java).newInstance(this, requireContext())
}
