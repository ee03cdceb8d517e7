/*
 * Data an item needs to appear in the media preview pager, as an image or a video.
 */
package com.renvofen.llcase.ui.media

import android.net.Uri

interface PreviewItem {

    val previewUrl: String

    val previewCoverUrl: String

    val previewUri: Uri

    val isPreviewVideo: Boolean

}
