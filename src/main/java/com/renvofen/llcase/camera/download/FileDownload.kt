package com.renvofen.llcase.camera.download

import android.os.Handler
import android.os.Looper
import com.renvofen.llcase.camera.AlbumItem
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Downloads its tasks one after the other over HTTP into each task's file, reporting on the main
 * thread. A cancelled or failed task lands in fail and leaves no partial file.
 */
class FileDownload(private val event: Event) {

    class Task(val url: String, val save: File, val item: AlbumItem)

    interface Event {
        fun onTaskProgress(url: String, progress: Int, taskIndex: Int, taskCount: Int)
        fun onTaskComplete(url: String, save: File)
        fun onAllTaskComplete(success: ArrayList<Task>, fail: ArrayList<Task>)
    }

    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var cancelCurrent = false
    @Volatile private var cancelAll = false

    fun addTask(tasks: List<Task>) {
        cancelAll = false
        executor.execute {
            val success = arrayListOf<Task>()
            val fail = arrayListOf<Task>()
            tasks.forEachIndexed { index, task ->
                cancelCurrent = false
                if (!cancelAll && fetch(task, index + 1, tasks.size)) {
                    task.item.downloaded = true
                    task.item.filePath = task.save.absolutePath
                    success += task
                    main.post { event.onTaskComplete(task.url, task.save) }
                } else {
                    task.save.delete()
                    fail += task
                }
            }
            main.post { event.onAllTaskComplete(success, fail) }
        }
    }

    private fun fetch(task: Task, index: Int, count: Int): Boolean = try {
        val connection = URL(task.url).openConnection() as HttpURLConnection
        try {
            val length = connection.contentLengthLong
            var read = 0L
            var last = -1
            connection.inputStream.use { input ->
                task.save.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        if (cancelCurrent || cancelAll) return@use
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        val progress = if (length > 0) (read * 100 / length).toInt() else 0
                        if (progress != last) {
                            last = progress
                            main.post { event.onTaskProgress(task.url, progress, index, count) }
                        }
                    }
                }
            }
            !(cancelCurrent || cancelAll) && (length < 0 || read == length)
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    fun cancelCurrent() {
        cancelCurrent = true
    }

    fun cancel() {
        cancelAll = true
    }

    fun release() {
        cancel()
        executor.shutdown()
    }
}
