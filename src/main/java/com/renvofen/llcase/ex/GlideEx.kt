/*
 * Loads an image URL into an ImageView with Glide, center-cropped; a null URL clears the view and
 * its pending request instead.
 */
package com.renvofen.llcase.ex

import android.net.Uri
import android.widget.ImageView
import com.renvofen.llcase.GlideApp

fun ImageView.loadImage(url: String?) {
    if (url == null) {
        GlideApp.with(context).clear(this)
    } else {
        GlideApp.with(context)
            .load(url)
            .centerCrop()
            .into(this)
    }
}

fun ImageView.loadImageFormMjegAvi(url: String?) {
    if (url == null) {
        GlideApp.with(context).clear(this)
    } else {
        GlideApp.with(context)
            .load(Uri.parse(url))
            .centerCrop()
            .into(this)
    }
}

fun ImageView.loadImageDontAnimate(url: String?) {
    if (url == null) {
        GlideApp.with(context).clear(this)
    } else {
        GlideApp.with(context)
            .load(url)
            .centerCrop()
            .dontAnimate()
            .into(this)
    }
}
