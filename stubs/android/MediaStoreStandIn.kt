// Stand-in for the system's MediaStore provider (a host part Robolectric lacks): runs and tests
// register it under the "media" authority. It answers the app's queries from the image and video
// files on the phone's storage, deletes the files behind the uris it is asked to delete, and hands
// back a PendingIntent for a delete request, whose confirmation the run gives (confirmDelete).
package stub.android

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.Shadows.shadowOf

class MediaStoreStandIn : ContentProvider() {

    override fun onCreate() = true

    private fun kind(file: File) = when (file.extension.lowercase()) {
        "jpg", "jpeg", "png" -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        "mp4", "mov", "ts" -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        else -> MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
    }

    private fun media(): List<File> = storage.walk()
        .filter { it.isFile && kind(it) != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE }.toList()

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val type = when {
            uri.path!!.contains("/images/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            uri.path!!.contains("/video/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            else -> null
        }
        val arg = args?.firstOrNull()
        val rows = media().filter { type == null || kind(it) == type }.filter {
            when {
                arg == null -> true
                selection!!.contains("like") -> it.path.startsWith(arg.removeSuffix("%"))
                else -> it.path == arg
            }
        }.sortedByDescending { it.lastModified() }
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA)
        return MatrixCursor(columns).apply {
            rows.forEach { file ->
                addRow(columns.map { column ->
                    when (column) {
                        MediaStore.MediaColumns._ID -> idOf(file)
                        MediaStore.MediaColumns.DATA -> file.path
                        MediaStore.MediaColumns.DATE_ADDED -> file.lastModified() / 1000
                        MediaStore.MediaColumns.DISPLAY_NAME -> file.name
                        MediaStore.MediaColumns.SIZE -> file.length()
                        MediaStore.Files.FileColumns.MEDIA_TYPE -> kind(file)
                        else -> null
                    }
                })
            }
        }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val id = ContentUris.parseId(uri)
        return media().filter { idOf(it) == id }.count { it.delete() }
    }

    /** MediaStore.createDeleteRequest hands the uris as ClipData and asks for a PendingIntent carrying them. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val clip = extras!!.keySet().firstNotNullOf { extras.get(it) as? ClipData }
        val uris = ArrayList((0 until clip.itemCount).map { clip.getItemAt(it).uri })
        val intent = Intent(ACTION_DELETE_REQUEST).putParcelableArrayListExtra(EXTRA_URIS, uris)
        return Bundle().apply {
            putParcelable("result", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val ACTION_DELETE_REQUEST = "stub.android.DELETE_REQUEST"
        private const val EXTRA_URIS = "uris"

        /** Ids stay with their paths for the whole run. */
        private val ids = mutableMapOf<String, Long>()

        @Synchronized
        private fun idOf(file: File) = ids.getOrPut(file.path) { ids.size + 1L }

        /** The phone's storage whose media it answers for. */
        private var storage = Environment.getExternalStorageDirectory()

        fun register(storage: File) {
            this.storage = storage
            Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        }

        /** The user confirms the activity's last delete request: the files go, the app gets OK. */
        fun confirmDelete(activity: Activity) {
            val request = shadowOf(activity).lastIntentSenderRequest
            val intent = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
            intent.getParcelableArrayListExtra<Uri>(EXTRA_URIS)!!.forEach { activity.contentResolver.delete(it, null, null) }
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        }
    }
}
