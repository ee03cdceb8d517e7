/*
 * Builds the loader Glide uses for String models: it asks the multi-factory for the registered
 * Uri-to-InputStream loader and wraps it in CustomStringLoader.
 */
package com.renvofen.llcase.glide

import android.net.Uri
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.InputStream

// 自定义加载器的工厂类，用于创建自定义加载器
class CustomLoaderFactory() : ModelLoaderFactory<String, InputStream> {
    /**
     * Glide calls this when the factory is registered and uses the returned loader for every
     * String model.
     */
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<String, InputStream> {
        // 使用默认的Uri加载器
        val uriLoader = multiFactory.build(Uri::class.java, InputStream::class.java)
        // The Uri loader is kept as the fallback for strings that are not "custom:" models.
        return CustomStringLoader(uriLoader)
    }

    /**
     * Nothing is held by the factory, so there is nothing to free.
     */
    override fun teardown() {}
}
