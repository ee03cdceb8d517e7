/*
 * Routes String models: strings starting with "custom:" are loaded by CustomFetcher from a file
 * name, and all others fall through to StringLoader's normal Uri-based handling.
 */
package com.renvofen.llcase.glide

import android.net.Uri
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.StringLoader
import com.bumptech.glide.signature.ObjectKey
import java.io.InputStream

// 自定义的字符串加载器，处理以"custom:"开头的模型
class CustomStringLoader(uriLoader: ModelLoader<Uri, InputStream>) :
    StringLoader<InputStream>(uriLoader) {

    // 实现ModelLoader.buildLoadData方法，为当前加载器创建一个LoadData对象
    override fun buildLoadData(
        model: String,
        width: Int,
        height: Int,
        options: Options,
    ): ModelLoader.LoadData<InputStream>? {
        // 如果模型是自定义的字符串（以"custom:"开头），则交给CustomFetcher按文件名加载
        if (model.startsWith("custom:")) {
            // The whole model string is the cache key, while the fetcher gets only the text after
            // the first colon. For example, "custom:cat.png" yields key "custom:cat.png" and file
            // name "cat.png", and "custom:a:b" yields file name "a:b".
            return ModelLoader.LoadData(ObjectKey(model), CustomFetcher(model.substringAfter(":")))
        }
        // 否则默认的字符串加载器加载资源
        return super.buildLoadData(model, width, height, options)
    }
}
