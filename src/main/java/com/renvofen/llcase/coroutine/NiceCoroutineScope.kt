/*
 * Implements CoroutineScope with a caller-chosen dispatcher, a SupervisorJob and an error handler
 * that prints each uncaught failure and passes it to the overridable onError, which does nothing
 * by default. Owners must call cancelJob when they are done with the scope.
 */
package com.renvofen.llcase.coroutine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

open class NiceCoroutineScope(private val dispatcher:CoroutineDispatcher) : CoroutineScope {

    //使用SupervisorJob,父协程取消时，子协程都被取消;但子协程出错不会取消父协程。
    private val job = SupervisorJob()

    //捕获子协程执行中的异常
    private val errorHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            println("WifiCamera > errorHandler:$exception")
            onError(exception)
        }
    }

    /**
     * Built again on every read, but always from the same job and handler, so all coroutines share
     * one parent.
     */
    override val coroutineContext: CoroutineContext
        get() = dispatcher + job + errorHandler

    fun cancelJob() {
        // A cancelled job can't be restarted, so the scope can't launch work afterwards.
        job.cancel()
    }

    /**
     * 处理异常
     */
    protected open fun onError(throwable: Throwable) {
    }
}
