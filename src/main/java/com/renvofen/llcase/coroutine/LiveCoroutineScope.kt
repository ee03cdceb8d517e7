/*
 * Ties a main-thread coroutine scope to a LifecycleOwner: an observer added at construction calls
 * onRelease on ON_DESTROY, which cancels the shared SupervisorJob and with it every coroutine
 * started through launch. Uncaught failures in those coroutines reach the error handler, which
 * hands them to onError, and by default onError posts them to errorEvent for the screen to
 * observe. Subclasses can override onRelease, onError and scope.
 */
package com.renvofen.llcase.coroutine

import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Fragment 或 Activity 销毁时，协程自动取消。
 */
open class LiveCoroutineScope(
    owner: LifecycleOwner
) {
    init {
        //在这个生命周期事件时停止协程
        val observeEvent: Lifecycle.Event? = Lifecycle.Event.ON_DESTROY
        //监听当前界面的生命周期
        owner.lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                //销毁界面时，移除监听，防止内存泄漏
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                }
                // Only the event held in observeEvent triggers release; a null value would release
                // on every lifecycle event.
                if (observeEvent == null || event == observeEvent) {
                    onRelease()
                }
            }
        })
    }

    //使用SupervisorJob,父协程取消时，子协程都被取消;但子协程出错不会取消父协程。
    private val job = SupervisorJob()

    //捕获子协程执行中的异常
    private val errorHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        // Called for exceptions no coroutine caught; because the job is a supervisor, only the
        // failed child ends and its siblings keep running.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            onError(exception)
        }
    }

    /**
     * 释放协程
     */
    protected open fun onRelease() {
        // A cancelled job stays cancelled, so coroutines launched after this start already
        // cancelled.
        job.cancel()
    }

    /**
     * 处理异常
     */
    protected open fun onError(error: Throwable) {
        // Setting LiveData.value is only allowed on the main thread.
        errorEvent.value = error
    }

    /**
     * 发生异常后的 LiveData
     */
    val errorEvent: MutableLiveData<Throwable> by lazy(LazyThreadSafetyMode.NONE) {
        // Created on first access without locking, so it relies on being used from one thread.
        MutableLiveData<Throwable>()
    }

    /**
     * 协程 scope
     */
    protected open val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + job + errorHandler)

    /**
     * 启动
     */
    protected open fun launch(block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)
}
