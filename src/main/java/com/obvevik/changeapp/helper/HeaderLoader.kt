/*
 * A Glide model loader that loads String URLs with an Authorization header holding the current
 * bearer token from AuthService. Its Factory wraps the GlideUrl-to-InputStream loader that Glide
 * already has, and this class only supplies the URL and the headers that GlideUrl is built from.
 */
package com.obvevik.changeapp.helper

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader
import com.obvevik.changeapp.auth.AuthService

import java.io.InputStream

class HeaderLoader(h: ModelLoader<GlideUrl, InputStream>): BaseGlideUrlLoader<String>(h){
    override fun getUrl(model: String?, width: Int, height: Int, options: Options?): String? {
        // The string model is used as the URL unchanged.
        return model;
    }

    override fun getHeaders(model: String?, width: Int, height: Int, options: Options?): Headers? {
        // Headers are built again for each load, so the token value is read at request time and a
        // token refreshed between loads is picked up.
        return LazyHeaders.Builder()
            .addHeader("Authorization", "Bearer " + AuthService.bearerToken.value)
            .build();
    }

    override fun handles(model: String): Boolean {
        // Returning true claims every String model, so any image loaded from a plain string goes
        // through this loader and carries the header.
        return true
    }

    class Factory : ModelLoaderFactory<String, InputStream> {
        override fun build(factory: MultiModelLoaderFactory): ModelLoader<String, InputStream> {
            // The wrapped loader is looked up from the factory, so the actual network fetch is
            // done by whatever GlideUrl loader is registered.
            return HeaderLoader(
                factory.build(
                    GlideUrl::class.java,
                    InputStream::class.java
                )
            )
        }

        override fun teardown() {}
    }
}
