/*
 * Reads image and video entries whose path starts with a given folder from the MediaStore content
 * provider and turns each cursor row into a MediaItem, newest first. The three public getters
 * differ only in the content URI and the query type they pass. The private query uses that type to
 * pick the columns and the filter, and to decide how isVideo and duration are set. Each item
 * carries a content URI built from the row id, the file path, name, size, time added in
 * milliseconds and, for video queries only, the duration. A null cursor gives an empty list.
 */
package com.renvofen.llcase.ui.home.album

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

@Suppress("SpellCheckingInspection")
private const val SORT_ORDER = "${MediaStore.Files.FileColumns.DATE_ADDED} desc"

/**
 * Used only for the all-media query: the Files table also holds non-media files, so besides the
 * path prefix the rows are limited to the image and video media types.
 */
@Suppress("SpellCheckingInspection")
private const val SELECTION =
    "${MediaStore.Files.FileColumns.DATA} like ? AND (${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"

/**
 * Any type other than ALL or VIDEO falls into the image branches of the projection and filter.
 */
private const val QUERY_TYPE_ALL = 1

private const val QUERY_TYPE_VIDEO = 2

private const val QUERY_TYPE_IMAGE = 3

class MediaRepository(private val context: Context) {
    data class MediaItem(
        val uri: Uri,
        val path: String,
        val name: String,
        val length: Long,
        val date: Long,
        val duration: Int,
        val isVideo: Boolean
    )

    fun getAllMedia(path: String): List<MediaItem> {
        /**
         * The "external" volume of the Files table lets one query return images and videos
         * together.
         */
        val uri = MediaStore.Files.getContentUri("external")
        return query(context, uri, path, QUERY_TYPE_ALL)
    }

    fun getImages(path: String): List<MediaItem> {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return query(context, uri, path, QUERY_TYPE_IMAGE)
    }

    fun getVideos(path: String): List<MediaItem> {
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        return query(context, uri, path, QUERY_TYPE_VIDEO)
    }

    private fun query(
        context: Context,
        uri: Uri,
        dir: String,
        type: Int
    ): List<MediaItem> {

        // Only the video projection includes DURATION and only the all-media projection includes
        // MEDIA_TYPE; the loop reads each of those columns just for the matching type.
        val projection = when (type) {
            QUERY_TYPE_ALL -> arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
            )

            QUERY_TYPE_VIDEO -> arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
            )

            else -> arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
            )
        }

        // The image and video URIs already hold one kind of media, so they only need the path
        // prefix.
        val selection = when (type) {
            QUERY_TYPE_ALL -> SELECTION
            else -> "${MediaStore.Files.FileColumns.DATA} like ?"
        }

        // An empty dir gives the pattern "%", which matches every path.
        val selectionArgs = if (0 == dir.length) {
            arrayOf("%")
        } else {
            // For dir "/sdcard/DCIM" the argument is "/sdcard/DCIM%", which matches any path
            // beginning with that text, including "/sdcard/DCIM2/a.jpg".
            arrayOf("$dir%")
        }

        context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            SORT_ORDER
        )?.let { cursor ->
            val result = ArrayList<MediaItem>()
            // isVideo starts from the query type and is reassigned per row only for the all-media
            // query; duration stays 0 unless the query is for videos.
            var isVideo = type == QUERY_TYPE_VIDEO
            var duration = 0
            try {
                // FileColumns names are used for all three URIs because images, videos and files
                // share these MediaStore column names.
                val idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
                val dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                val dateColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)
                val nameColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val lengthColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)

                while (cursor.moveToNext()) {
                    val id: Long = cursor.getLong(idColumn)
                    val path: String = cursor.getString(dataColumn)
                    // DATE_ADDED is in seconds and is multiplied by 1000 when the item is built,
                    // so 1500 becomes 1500000 milliseconds.
                    val date: Long = cursor.getLong(dateColumn)
                    val name: String = cursor.getString(nameColumn)
                    val length: Long = cursor.getLong(lengthColumn)

                    if (type == QUERY_TYPE_ALL) {
                        val currentMediaType = cursor.getInt(
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        )
                        isVideo = (currentMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                    }

                    if (type == QUERY_TYPE_VIDEO) {
                        duration = cursor.getInt(
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION)
                        )
                    }

                    // The item URI is the queried table's URI with the row id appended, so it
                    // points at the file, image or video entry for that query.
                    val contentUri = ContentUris.withAppendedId(uri, id)

                    // date_added is stored in seconds
                    result += MediaItem(contentUri, path, name, length, date * 1000, duration, isVideo)
                }
            } catch (e: Exception) {

            } finally {
                // The cursor is closed whether the loop finishes or stops on an exception, and
                // rows read before an exception are still returned.
                try {
                    cursor.close()
                } catch (e: Exception) {

                }
            }
            // This return leaves query from inside let, so the emptyList below is reached only
            // when the resolver gives no cursor.
            return result
        }
        return emptyList()
    }
}
