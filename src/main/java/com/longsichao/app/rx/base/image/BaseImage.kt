package com.longsichao.app.rx.base.image

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File

/**
 * Loads network images into image views.
 */
object BaseImage {

    interface Listener {
        fun success(bitmap: Bitmap?)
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

    /**
     * Lets the user pick one image from the gallery and hands a copy of it in the app's cache to
     * listener; nothing when the pick is cancelled. context: the activity picking.
     */
    fun openGalleryForAvatar(context: Context, listener: OnImageResultListener) {
        val activity = context as ComponentActivity
        activity.activityResultRegistry.register("avatar", ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                val file = File(activity.cacheDir, "avatar.jpg")
                activity.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
                listener.OnImageResult(listOf(file.path))
            }
        }.launch("image/*")
    }
}
