/*
 * Gives view models a main-thread coroutine scope that lasts until release. Children run under a
 * SupervisorJob, so one failure does not cancel the others. Uncaught exceptions go to onError,
 * which prints the stack trace unless a subclass overrides it.
 */
package com.renvofen.llcase.ui.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

open class ScopeViewModel(lifecycleOwner: LifecycleOwner, context: Context) : LifecycleViewModel(lifecycleOwner, context) {
    private val job = SupervisorJob()
    private val errorHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            onError(exception)
        }
    }
    protected open fun onError(throwable: Throwable) {
        throwable.printStackTrace()
    }
    protected val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + job + errorHandler)

    override fun release() {
        super.release()
        // Cancels every coroutine started in scope; anything launched in it afterwards is
        // cancelled at once.
        job.cancel()
    }
    //为job设置异常处理
    fun Job.onError(block: (Throwable) -> Unit) {
        // Runs whenever the job ends with a cause, which includes plain cancellation with a
        // CancellationException.
        invokeOnCompletion { throwable -> throwable?.let(block) }
    }
    //为job设置完成事件
    fun Job.onCompletion(block: () -> Unit) {
        // Runs only on normal completion; it is skipped when the job failed or was cancelled.
        invokeOnCompletion { throwable -> if (throwable==null) block() }
    }
}
