/*
 * Holds the album screen's selection state, passes user actions on to registered listeners, and
 * loads the image or video list. Screens register through addObserver with their LifecycleOwner
 * and are dropped when that owner is destroyed. The on* methods first update isCheck and
 * selectAll, then call each listener in the order it was added with the matching Event. getMedia
 * runs on its own in the view model's scope.
 */
package com.renvofen.llcase.ui.home.album

import android.content.Context
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renvofen.llcase.coroutine.CoroutineScopeViewModel
import kotlinx.coroutines.launch
import unnamed.MLog

class AlbumViewModel:CoroutineScopeViewModel(){

    interface ActionEvent {
        fun onActionEvent(event: Event)
    }

    // 是否选择中
    var isCheck = false
        private set
    // 在选择状态下，是否点击了全选
    private var selectAll = false

    private val actionEvents = mutableListOf<ActionEvent>()

    fun addObserver(lifecycleOwner: LifecycleOwner, event: ActionEvent) {
        actionEvents.add(event)
        // Drop the listener once the owner is destroyed
        val observeEvent = Lifecycle.Event.ON_DESTROY
        lifecycleOwner.lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(source: LifecycleOwner, lifecycleEvent: Lifecycle.Event) {
                if (lifecycleEvent == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                }
                // observeEvent is also ON_DESTROY, so a single destroy callback removes both the
                // lifecycle observer and the listener.
                if (lifecycleEvent == observeEvent) {
                    actionEvents.remove(event)
                    MLog.d("移除事件监听：$event")
                }
            }
        })
    }


    private fun notifyEvent(event: Event) {
        // Listeners run synchronously on the calling thread; a listener added twice is called
        // twice.
        actionEvents.forEach {
            it.onActionEvent(event)
        }
    }

    /**
     * 是否是选择模式
     */
    fun onCheckEvent(isCheck: Boolean) {
        this.isCheck = isCheck
        // Leaving selection mode clears selectAll, so the first onSelectAll after re-entering
        // sends SelectAll(true).
        if (!isCheck) {
            selectAll = false
        }
        notifyEvent(Event.Check(isCheck))
    }

    /**
     * 全选
     */
    fun onSelectAll() {
        // Toggles without checking isCheck: starting from false, the first call sends true and the
        // second sends false.
        selectAll = !selectAll
        notifyEvent(Event.SelectAll(selectAll))
    }

    /**
     * 分享事件
     */
    fun onShareEvent() {
        notifyEvent(Event.Share)
    }

    /**
     * 删除事件
     */
    fun onDeleteEvent() {
        notifyEvent(Event.Delete)
    }


    sealed class Event {
        data class Check(val isCheck: Boolean) : Event()
        data class SelectAll(val select: Boolean) : Event()
        object Share : Event()
        object Delete : Event()
    }

    /**
     * Each call makes a new LiveData that holds no value until the load finishes and sets the list
     * once.
     */
    fun getMedia(context:Context,type:Int): LiveData<List<AlbumItemView.AlbumItem>> {
        val data = MutableLiveData<List<AlbumItemView.AlbumItem>>()
        scope.launch {
            val rep = MediaRepository(context)
            // type 1 = images, otherwise videos
            val localMedias = if (type == 1) {
                rep.getImages(MediaStorage.getPath())
            }else{
                rep.getVideos(MediaStorage.getPath())
            }
            val models = localMedias.map {
                AlbumItemView.AlbumItem(it.path,it.isVideo,it.path,it.date,it.uri)
            }
            data.value = models
        }
        return data
    }
}
