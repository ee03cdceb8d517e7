/*
 * Runs a batch of file downloads behind a modal progress dialog and reports the batch's start and
 * end through downloadEvent. addTask publishes Start, queues the tasks on the lazily built
 * FileDownload, resets the labels and shows a new dialog made from one reused builder and root
 * view. FileDownload's progress callbacks then update the count label and the bar, and
 * onAllTaskComplete publishes Complete with the tasks that succeeded and failed. Dismissing the
 * dialog cancels the download, and release frees the FileDownload when the owner is done with it.
 */
package com.renvofen.llcase.ui.camera.album

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import com.renvofen.llcase.R
import com.renvofen.llcase.camera.download.FileDownload
import java.io.File

class Downloader(private val context: Context) : DialogInterface.OnDismissListener {

    /**
     * Observers get Start from addTask and Complete from onAllTaskComplete. Both set value, which
     * LiveData allows only on the main thread.
     */
    val downloadEvent = MutableLiveData<AlbumViewModel.DownloadEvent>()

    @SuppressLint("InflateParams")
    private var rootView = LayoutInflater.from(context)
        .inflate(R.layout.dialog_downloader, null)

    /**
     * This holds a builder, not a dialog, so each show() makes a new AlertDialog around the same
     * rootView. Back and outside touches can't close it, so the cancel button, which dismisses
     * with no listener of its own, is how the user stops the batch.
     */
    private val dialog: AlertDialog.Builder by lazy(mode = LazyThreadSafetyMode.NONE) {
        AlertDialog.Builder(context)
            .setView(rootView)
            .setTitle(R.string.downloading)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener(this)
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var progressTextView: TextView
    private lateinit var countTextView: TextView

    /**
     * This is the task index whose count is on screen. It is -1 until the first progress callback,
     * so that callback always writes the label.
     */
    var currentIndex = -1

    init {
        progressBar = rootView.findViewById(R.id.progressBar)
        progressTextView = rootView.findViewById(R.id.positionTextView)
        countTextView = rootView.findViewById(R.id.countTextView)
    }

    override fun onDismiss(di: DialogInterface?) {
        fileDownload.cancel()
    }

    private val fileDownload: FileDownload by lazy(mode = LazyThreadSafetyMode.NONE) {
        FileDownload(object : FileDownload.Event {
            override fun onTaskComplete(url: String, save: File) {

            }

            override fun onTaskProgress(url: String, progress: Int, taskIndex: Int, taskCount: Int) {
                // The label is written only when the task changes. For example, index 1 of 3 shows
                // "1/3" once while its progress keeps moving the bar.
                if (currentIndex != taskIndex) {
                    countTextView.text = "$taskIndex/$taskCount"
                    currentIndex = taskIndex
                }
                progressBar.progress = progress
            }

            override fun onAllTaskComplete(
                success: ArrayList<FileDownload.Task>,
                fail: ArrayList<FileDownload.Task>
            ) {
                downloadEvent.value =
                    AlbumViewModel.DownloadEvent.Complete(success = success, fail = fail)
            }

        })
    }

    fun addTask(task: List<FileDownload.Task>) {
        downloadEvent.value = AlbumViewModel.DownloadEvent.Start
        fileDownload.addTask(task)
        progressBar.progress = 0
        progressTextView.text = "-"
        countTextView.text = "-"
        // The root view leaves the previous dialog before the builder shows it again.
        (rootView.parent as? ViewGroup)?.removeView(rootView)
        dialog.show()
    }

    fun release() {
        fileDownload.release()
    }
}
