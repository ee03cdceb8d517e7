/*
 * Gives view models a main-thread coroutine scope whose supervisor job is cancelled once the view
 * model is cleared.
 */
package com.renvofen.llcase.coroutine

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers

open class CoroutineScopeViewModel : ViewModel() {

    protected val scope = NiceCoroutineScope(Dispatchers.Main)

    /**
     * 释放了 Job
     */
    override fun onCleared() {
        super.onCleared()
        scope.cancelJob()
    }
}
