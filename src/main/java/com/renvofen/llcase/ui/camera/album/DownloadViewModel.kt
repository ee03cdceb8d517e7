/*
 * Coroutine scope tied to the given lifecycle owner; it keeps a nullable FileDownload reference
 * that starts unset.
 */
package com.renvofen.llcase.ui.camera.album

import androidx.lifecycle.LifecycleOwner
import com.renvofen.llcase.camera.download.FileDownload
import com.renvofen.llcase.coroutine.LiveCoroutineScope

class DownloadViewModel(owner: LifecycleOwner): LiveCoroutineScope(owner) {
    private var fileDownload: FileDownload? = null

    fun download() {
    }
}
