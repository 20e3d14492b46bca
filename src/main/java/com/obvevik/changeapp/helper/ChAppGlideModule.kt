package com.obvevik.changeapp.helper

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import java.io.InputStream

/**
 * Glide's compiler generates GlideApp in this package from this module. String models that the
 * built-in loaders fail on are fetched again with the user's bearer token (HeaderLoader).
 */
@GlideModule
class ChAppGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(String::class.java, InputStream::class.java, HeaderLoader.Factory())
    }
}
