package com.longsichao.app.rx.base.image

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Loads network images into image views.
 */
object BaseImage {

    interface Listener {
        fun success(t: Bitmap?)
    }

    fun showImage(url: String?, imageView: ImageView) {
        Glide.with(imageView).load(url).into(imageView)
    }

    /**
     * Shows placeholder until the image is there, then hands the image to listener.
     */
    fun showImage(imageView: ImageView, url: String?, @DrawableRes placeholder: Int, listener: Listener) {
        Glide.with(imageView).asBitmap().load(url).placeholder(placeholder).listener(object : RequestListener<Bitmap> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean) = false

            override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource,
                                         isFirstResource: Boolean): Boolean {
                listener.success(resource)
                return false
            }
        }).into(imageView)
    }

    /**
     * A round avatar.
     */
    fun setAvatar(url: String?, imageView: ImageView) {
        Glide.with(imageView).load(url).circleCrop().into(imageView)
    }
}
