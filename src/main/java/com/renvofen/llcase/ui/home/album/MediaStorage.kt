/*
 * Keeps an album folder under the public DCIM directory and offers helpers around it: building
 * file names and paths, turning paths into Uris other apps can read, opening media in a viewer,
 * deleting files and asking the user to approve MediaStore deletes. The root folder is resolved
 * once, when the object is first used, and stays null if it cannot be created, so exists then
 * returns false and createMediaFile throws. Deletions reach listeners through a shared observer
 * list, and each listener is dropped when its lifecycle owner is destroyed.
 */
package com.renvofen.llcase.ui.home.album

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.renvofen.llcase.app.AppContext
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import kotlin.LazyThreadSafetyMode
import unnamed.MLog

/**
 * Sent with the delete request and checked again in the result callback, so results for other
 * request codes count as refusal.
 */
const val REQUEST_CODE_DELETE = 18745

object MediaStorage {

    /**
     * Written only by checkRootDir; null means the folder was missing and mkdirs failed.
     */
    private var rootDir: String? = null

    private const val LOCAL_ALBUM_DIR = "LLDv"

    init {
        checkRootDir()
    }

    /**
     * Gives an empty string instead of null when no root folder exists.
     */
    fun getPath() = rootDir ?: ""

    /**
     * Finds the MediaStore row whose _data equals path exactly. Falls back to the app's
     * FileProvider Uri when no row matches or the query throws, since a file Uri may not leave
     * the app.
     */
    private fun getUri(cr: ContentResolver, path: String): Uri {
        var cursor: Cursor? = null

        try {
            cursor = cr.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.Files.FileColumns._ID),
                MediaStore.Files.FileColumns.DATA + "=?",
                arrayOf(path),
                null
            )

            // Only the first matching row is used, even if several rows share the same _data.
            if (cursor != null && cursor.moveToFirst()) {
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
                return MediaStore.Files.getContentUri("external", id.toLong())
            }
        } catch (e: Exception) {

        } finally {
            cursor?.close()
        }

        return FileProvider.getUriForFile(
            AppContext.get(), AppContext.get().packageName + ".fileprovider", File(path)
        )
    }


    /**
     * Before Android N a plain file Uri is returned; from N on, a MediaStore or FileProvider Uri
     * is returned.
     */
    fun getUri(context: Context, path: String): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getUri(context.contentResolver, path)
        } else {
            Uri.fromFile(File(path))
        }
    }

    fun view(context: Context, path: String, isVideo: Boolean) {
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getUri(context.contentResolver, path)
        } else {
            Uri.fromFile(File(path))
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.type = if (isVideo) "video/*" else "image/*"
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Setting the data alone would clear the type.
        intent.setDataAndType(uri, intent.type)
        context.startActivity(intent)
    }

    /**
     * No callback is passed, so the scan runs in the background and nothing waits for it.
     */
    fun scan(files: Array<String>) = MediaScannerConnection.scanFile(AppContext.get(), files, null, null)

    /**
     * Called only from init, so a failed mkdirs is not retried while the process lives.
     */
    private fun checkRootDir() {
        if (null == rootDir) {
            val pictures = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM
            )

            val dir = File(pictures, LOCAL_ALBUM_DIR)
            if (!dir.exists()) {
                if (dir.mkdirs()) {
                    rootDir = dir.absolutePath
                }
            } else {
                rootDir = dir.absolutePath
            }
        }
    }

    fun getMediaFile(name: String) = "$rootDir/${name}"

    fun exists(name: String) = rootDir?.let { File(rootDir, name.getFileName()).exists() } ?: false

    fun createMediaFile(name: String) = rootDir?.let { File(rootDir, name.getFileName()) } ?: throw IllegalArgumentException("rootDir == null")

    /**
     * Files are deleted first and the results of delete are ignored; listeners are then told, and
     * the rescan lets MediaStore drop rows for files that are gone.
     */
    fun deleteMediaFile(context: Context, paths: Array<String>) {
        paths.forEach { File(it).delete() }
        notifyDeleteEvent(paths)
        scan(paths)
    }

    /**
     * Same notice and rescan as deleteMediaFile, but the files themselves are left untouched.
     */
    fun remove2Refresh(paths: Array<String>) {
        notifyDeleteEvent(paths)
        scan(paths)
    }

    private fun notifyDeleteEvent(paths: Array<String>) {
        observerEvents.forEach {
            it.onMediaFileDelete(paths)
        }
    }

    private fun notifyAddEvent(path: String) {
        observerEvents.forEach {
            it.onMediaFileAdd(path)
        }
    }

    /**
     * Lazy without locking; addObserver and the lifecycle callbacks change the list with no
     * synchronisation.
     */
    private val observerEvents: MutableList<MediaDataChangeEvent> by lazy(LazyThreadSafetyMode.NONE) {
        ArrayList()
    }

    interface MediaDataChangeEvent {
        fun onMediaFileAdd(path: String)

        fun onMediaFileDelete(paths: Array<String>)
    }

    /**
     * The listener is active at once and removed when the owner reaches ON_DESTROY, when the
     * lifecycle observer also detaches itself.
     */
    fun addObserver(lifecycleOwner: LifecycleOwner, event: MediaDataChangeEvent) {
        observerEvents += event
        val observeEvent: Lifecycle.Event? = Lifecycle.Event.ON_DESTROY

        lifecycleOwner.lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(source: LifecycleOwner, lifecycleEvent: Lifecycle.Event) {
                if (lifecycleEvent == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                }

                if (observeEvent == null || lifecycleEvent == observeEvent) {
                    MLog.d("MediaStorage:removeObserver:${event}")
                    observerEvents.remove(event)
                }
            }
        })
    }

    /**
     * Example: "/a/R/clip.mp4" becomes "clipR.mp4" and "/a/f/pic.jpg" becomes "picF.jpg", because
     * the folder check ignores case.
     */
    fun String.getFileName(): String {
        var name = this.substring(this.lastIndexOf(File.separatorChar) + 1)

        val mn = name.substringBeforeLast(".")
        // Names that already end in the upper-case marker F or R are returned as is, so a second
        // call never adds another marker.
        if (mn.endsWith("F") || mn.endsWith("R")) {
            return name
        }

        // R is tested before F, so a path holding both folders gets R.
        val c = when {
            contains("/R/", true) -> "R"
            contains("/F/", true) -> "F"
            else -> return name
        }

        name = name.substringBeforeLast(".") + c + "." + name.substringAfterLast(".")

        return name
    }

    /**
     * Needs Android 11 or later for createDeleteRequest. Reuses the fragment found by tag or adds
     * one synchronously so it exists before launching, then suspends until the user answers.
     * Returns true only for RESULT_OK with REQUEST_CODE_DELETE.
     */
    suspend fun remove2(activity: FragmentActivity, uris: List<Uri>): Boolean {
        val resultHolderFragment: ActivityResultFragment =
            activity.supportFragmentManager.findFragmentByTag(ActivityResultFragment.NAME) as? ActivityResultFragment
                ?: ActivityResultFragment().also {
                    activity.supportFragmentManager
                        .beginTransaction()
                        .add(it, ActivityResultFragment.NAME)
                        .commitNowAllowingStateLoss()
                }

        // If no result ever reaches the callback, await stays suspended.
        val confirmation = CompletableDeferred<Boolean>()
        resultHolderFragment.callback = { requestCode, resultCode, _ ->
            confirmation.complete(resultCode == AppCompatActivity.RESULT_OK && requestCode == REQUEST_CODE_DELETE)
        }

        try {
            val resultLauncher = MediaStore.createDeleteRequest(activity.contentResolver, uris)
            resultHolderFragment.startIntentSenderForResult(resultLauncher.intentSender, REQUEST_CODE_DELETE, null, 0, 0, 0, null)
        } catch (sendEx: Exception) {
            sendEx.printStackTrace()
            resultHolderFragment.callback = null
            return false
        }

        return confirmation.await()
    }
}
