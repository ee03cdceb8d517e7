/*
 * Backs the camera album screen: it pages media listings from the connected device for each media
 * type, tracks selection mode, and runs downloads and deletes of remote files. getMediaFiles reads
 * the page counter for the requested type, fetches that page through case and maps it to AlbumItem
 * objects on the IO dispatcher. It advances the counter only when the page has items, then hands
 * the items to the caller's block. Selection state and downloads are reported to the UI through
 * the LiveData fields, and FileDownload callbacks are turned into DownloadEvent values.
 * switchCamera resets every page counter, so paging restarts for the other camera.
 */
package com.renvofen.llcase.ui.camera.album

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.renvofen.llcase.camera.AlbumItem
import com.renvofen.llcase.camera.ResultX
import com.renvofen.llcase.camera.download.FileDownload
import com.renvofen.llcase.ui.home.album.MediaStorage
import com.renvofen.llcase.ui.viewmodel.CaseViewModel
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO_EMR
import m.mifan.acase.core.MEDIA_TYPE_VIDEO_PARKING
import m.mifan.acase.core.STATE_MODE_PLAYBACK
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumViewModel(lifecycleOwner: LifecycleOwner, context: Context) : CaseViewModel(lifecycleOwner, context) {
    /**
     * Flipped by switchCamera and passed to case.getMediaFiles, so each toggle lists the other
     * camera's files.
     */
    var cameraId = false
    /**
     * Reset to 0 on a long click and then moved by one per item click; onCloseSelectViewAction
     * leaves it unchanged.
     */
    private var selectCount = 0

    // 各类型媒体文件的下一页页码
    private var pageOfPhoto = 0
    private var pageOfVideo = 0
    private var pageOfVideoEmr = 0
    private var pageOfVideoParking = 0

    /**
     * Actions that are not tied to a page carry pageId -1.
     */
    sealed class Action(val pageId: Int) {
        object SwitchCamera : Action(-1)
        class SelectView(val open: Boolean) : Action(-1)
        class Download(pageId: Int) : Action(pageId)
        class Delete(pageId: Int, val showConfirmDialog: Boolean) : Action(pageId)
        data class SelectAll(val select: Boolean) : Action(-1)
    }

    /**
     * A batch emits Start, then Download each time the task index changes, Progress on every
     * progress callback, and Complete once at the end.
     */
    sealed class DownloadEvent {
        object Start : DownloadEvent()
        class Download(val taskIndex: Int, val taskCount: Int) : DownloadEvent()
        data class Progress(val progress: Int, val taskIndex: Int, val taskCount: Int) : DownloadEvent()
        data class Complete(val success: ArrayList<FileDownload.Task>, val fail: ArrayList<FileDownload.Task>) : DownloadEvent()
    }

    fun isMultiCamera():Boolean{
        return case.isMultiCamera
    }

    private var selectAll = false

    var selectViewIsOpen = false

    // 删除选择的图片
    fun delete(items: List<AlbumItem>, callback: () -> Unit) {
        scope.launch {
            val urls = items.map {
                it.fileUrl
            }
            case.deleteMediaFiles(urls)
        }.invokeOnCompletion {
            // The callback removes the selected items, so the selection ends only after it.
            callback()
            onCloseSelectViewAction()
        }
    }

    private val fileDownload by lazy(LazyThreadSafetyMode.NONE) {
        FileDownload(object : FileDownload.Event {
            override fun onTaskProgress(url: String, progress: Int, taskIndex: Int, taskCount: Int) {
                // Emits Download only on the first progress of a task. With two tasks, the first
                // progress of task 0 gives Download(0, 2) and Progress, and later updates give
                // only Progress. onTaskComplete then sets -1, so task 1's first progress emits
                // Download(1, 2).
                if (downloadIndex != taskIndex) {
                    downloadEvent.value = DownloadEvent.Download(taskIndex, taskCount)
                    downloadIndex = taskIndex
                }
                // The LiveData value setter must run on the main thread, so these callbacks have
                // to arrive there.
                downloadEvent.value = DownloadEvent.Progress(progress, taskIndex, taskCount)
            }

            override fun onTaskComplete(url: String, save: File) {
                downloadIndex = -1
            }

            override fun onAllTaskComplete(success: ArrayList<FileDownload.Task>, fail: ArrayList<FileDownload.Task>) {
                // Only successful saves are passed to MediaStorage.scan; failed tasks are reported
                // only in Complete.
                MediaStorage.scan(success.map {
                    it.save.absolutePath
                }.toTypedArray())
                downloadEvent.value = DownloadEvent.Complete(success, fail)
            }
        })
    }

    fun downloadCancelCurrent() {
        fileDownload.cancelCurrent()
    }

    fun cancelDownload() {
        fileDownload.cancel()
    }

    /**
     * -1 means no task has reported progress yet.
     */
    private var downloadIndex = -1
    fun download(items: List<AlbumItem>) {
        // Reset so that the first progress of a new batch emits Download, even when its index
        // equals the last index of the previous batch.
        downloadIndex = -1
        // Selection mode closes before filtering, so a selection whose items are all downloaded
        // still ends it.
        onCloseSelectViewAction()
        val itemList = items.filter {
            !it.downloaded
        }
        // Nothing is emitted, not even Start, when every item is already downloaded.
        if (itemList.isEmpty()) {
            return
        }
        downloadEvent.value = DownloadEvent.Start
        val tasks = itemList.map { item ->
            val url = item.fileUrl
            val save = MediaStorage.createMediaFile(url)
            FileDownload.Task(url, save, item)
        }
        fileDownload.addTask(tasks)
    }

    private fun getFileName(path: String): String {
        // Returns the text after the last slash: "a/b/c.mp4" gives "c.mp4", and a path ending in
        // "/" gives "".
        val name = path.split("/")
        return if (name.isEmpty()) "" else name.last()
    }

    fun switchCamera() {
        // The counters must be zeroed so that the next fetch starts at page 0 for the newly
        // selected camera.
        cameraId = !cameraId
        pageOfVideo = 0
        pageOfPhoto = 0
        pageOfVideoEmr = 0
        pageOfVideoParking = 0
        actionEvent.value = Action.SwitchCamera
    }

    val actionEvent = MutableLiveData<Action>()
    val selectViewOpenEvent = MutableLiveData<Boolean>()
    val selectCountEvent = MutableLiveData<Int>()
    val downloadEvent = MutableLiveData<DownloadEvent>()

    fun getMediaFiles(type:Int,block:suspend (items:List<AlbumItem>)->Unit) {
        println("===============getMediaFiles:$type")
        scope.launch {
            // An unknown type always asks for page 0 and advances no counter.
            val page = when (type) {
                MEDIA_TYPE_PHOTO -> pageOfPhoto
                MEDIA_TYPE_VIDEO -> pageOfVideo
                MEDIA_TYPE_VIDEO_EMR -> pageOfVideoEmr
                MEDIA_TYPE_VIDEO_PARKING -> pageOfVideoParking
                else->0
            }
            val mediaFiles=case.getMediaFiles(type,page,cameraId)
            // Mapping, including the MediaStorage.exists checks, runs on Dispatchers.IO; block is
            // then called back in scope's own context.
            val items = withContext(Dispatchers.IO){
                mediaFiles.map {media ->
                    AlbumItem().apply {
                        coverUrl = media.getThumbUrl()
                        fileUrl = media.getSource()
                        this.type = media.getType()
                        modifiyTime = media.getDate()
                        size = media.getSize()
                        fileName=getFileName(media.getSource())
                        downloaded = MediaStorage.exists(media.getSource())
                        // filePath is set only for downloaded items; otherwise it keeps
                        // AlbumItem's default.
                        if(downloaded){
                            filePath=MediaStorage.getMediaFile(getFileName(media.getSource()))
                        }
                    }
                }
            }
            // An empty page leaves the counter unchanged. If pages 0 and 1 of photos returned
            // items, pageOfPhoto is 2, and an empty result keeps it at 2, so the next call asks
            // for page 2 again.
            if (items.isNotEmpty()){
                when (type) {
                    MEDIA_TYPE_PHOTO -> pageOfPhoto++
                    MEDIA_TYPE_VIDEO -> pageOfVideo++
                    MEDIA_TYPE_VIDEO_EMR -> pageOfVideoEmr++
                    MEDIA_TYPE_VIDEO_PARKING -> pageOfVideoParking++
                }
            }
            // block is called even with an empty list.
            block(items)
        }.invokeOnCompletion {

        }
    }

    // ----------------------------------------
    // view event
    // ----------------------------------------

    val itemClickEvent = object : AlbumItemView.ClickEvent<AlbumItem?> {
        override fun onClick(longClick: Boolean, item: AlbumItem?) {
            // A long click opens selection with a count of 0 and does not count the pressed item,
            // because the branch below requires a short click.
            if (longClick) {
                selectCount = 0
                selectViewOpenEvent.value = true
                selectViewIsOpen = true
                actionEvent.value = Action.SelectView(true)
            }
            if (!longClick && item != null) {
                // The item's select flag decides the direction: true adds one and false subtracts
                // one.
                selectCount = when (item.select) {
                    true -> selectCount + 1
                    false -> selectCount - 1
                }
                selectCountEvent.value = selectCount
            }
        }
    }

    fun onCloseSelectViewAction() {
        selectViewOpenEvent.value = false
        selectViewIsOpen = false
        // Clearing selectAll makes the next onSelectAll emit SelectAll(true).
        selectAll = false
        actionEvent.value = Action.SelectView(false)
    }

    fun onCheckEvent(isCheck: Boolean) {
        // Unlike onCloseSelectViewAction, this changes neither selectViewOpenEvent nor selectAll.
        selectViewIsOpen = isCheck
        actionEvent.value = Action.SelectView(isCheck)
    }

    fun onDownloadAction(pageId: Int) {
        actionEvent.value = Action.Download(pageId)
    }

    fun onDeleteAction(pageId: Int, showConfirmDialog: Boolean = true) {
        actionEvent.value = Action.Delete(pageId, showConfirmDialog)
    }

    fun onSelectAll() {
        // Alternates on each call: the first call emits SelectAll(true) and the second emits
        // SelectAll(false).
        selectAll = !selectAll
        actionEvent.value = Action.SelectAll(selectAll)
    }

    var fileList = MutableLiveData<ResultX<List<AlbumItem>>>()

    override fun release() {
        super.release()
        fileDownload.release()
    }

    // ----------------------------------------
    // 设备断开连接事件
    // ----------------------------------------
    val disconnectEvent = MutableLiveData<Any?>()

    override fun onCaseDeviceDisconnect() {
        super.onCaseDeviceDisconnect()
        // The null value only signals the disconnect to observers.
        disconnectEvent.value = null
    }

    val exitEvent = MutableLiveData<Boolean>()

    fun exit() {
        scope.launch {
            // The result of leaving playback mode is published 500 ms after the call returns.
            val result = case.setModeState(STATE_MODE_PLAYBACK, false)
            delay(500)
            exitEvent.value = result
        }
    }

    override fun onAppExit() {
        super.onAppExit()
        (context as? Activity)?.finish()
    }

}
