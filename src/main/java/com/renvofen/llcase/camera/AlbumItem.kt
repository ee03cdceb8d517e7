package com.renvofen.llcase.camera

import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import com.renvofen.llcase.ui.camera.album.AlbumItemView
import com.renvofen.llcase.ui.media.PreviewItem
import m.mifan.acase.core.MEDIA_TYPE_VIDEO

/** A file on the camera; items with the same fileUrl are equal. */
class AlbumItem : AlbumItemView.ItemData, PreviewItem {
    var coverUrl = ""
    var fileUrl = ""
    var type = 0
    var modifiyTime = 0L
    var size = 0L
    var fileName = ""
    var downloaded = false
    var filePath = ""
    var select = false
    var itemPosition = 0
    var uri: Uri? = null

    var isSelect: Boolean
        get() = select
        @JvmName("setIsSelect") set(value) {
            select = value
        }

    override val image: String?
        get() = coverUrl
    override val isChecked: Boolean
        get() = select
    override val isDownload: Boolean
        get() = downloaded
    override val path: String
        get() = fileUrl

    override fun getSizeText(context: Context): String = Formatter.formatFileSize(context, size)

    override val previewUrl: String
        get() = if (downloaded) filePath else fileUrl
    override val previewCoverUrl: String
        get() = coverUrl
    override val previewUri: Uri
        get() = uri ?: Uri.parse(previewUrl)
    override val isPreviewVideo: Boolean
        get() = type == MEDIA_TYPE_VIDEO

    override fun equals(other: Any?) = other is AlbumItem && other.fileUrl == fileUrl

    override fun hashCode() = fileUrl.hashCode()
}

class ResultX<T>(val success: Boolean, val data: T?)
