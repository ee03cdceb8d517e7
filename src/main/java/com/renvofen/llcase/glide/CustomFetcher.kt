/*
 * Reads one file from the fixed /sdcard/a/ directory and hands its stream to Glide. loadData opens
 * the stream into the shared field and passes it straight to the callback, and cleanup later
 * closes that same stream, so cleanup only has work to do after loadData succeeds.
 */
package com.renvofen.llcase.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

// 自定义数据获取器，从 /sdcard/a/ 下读取指定文件
class CustomFetcher(private val name: String) : DataFetcher<InputStream> {

    // Closed in cleanup, once Glide has read it.
    private var stream: InputStream? = null

    // 实现DataFetcher加载资源的方法
    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        // 自定义加载资源的逻辑
        val file = File("/sdcard/a/$name")
        // 将加载好的资源InputStream返回给Glide框架
        stream = FileInputStream(file)
        // If the file does not exist, the FileInputStream constructor throws before this line
        // runs, so the callback is never reached.
        callback.onDataReady(stream)
    }

    // 取消加载
    override fun cancel() {
    }

    // 清除资源
    override fun cleanup() {
        // The safe call makes cleanup a no-op when loadData never ran or failed before assigning
        // the stream.
        stream?.close()
    }

    // 设置加载的数据类型
    override fun getDataClass(): Class<InputStream> {
        return InputStream::class.java
    }

    // 设置数据来源
    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }

}
