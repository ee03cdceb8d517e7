package com.renvofen.llcase

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.renvofen.llcase.glide.CustomLoaderFactory
import java.io.InputStream

/** The app's Glide module: kapt makes GlideApp from it, and it registers the custom loader. */
@GlideModule
class CaseGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.prepend(String::class.java, InputStream::class.java, CustomLoaderFactory())
    }

    override fun isManifestParsingEnabled() = false
}
