/*
 * Supplies the media list and start index for preview, deletes items, and signals when the list is
 * empty.
 */
package com.renvofen.llcase.ui.media

import android.net.Uri

interface DataSourceDelegate {

    fun getMediaList(): List<PreviewItem>
    fun getCurrentIndex(): Int

    fun deleteMedia(url: String)

    suspend fun deleteMedia2(url: String, thumbPath: Uri): Boolean

    fun onEmpty()
}
