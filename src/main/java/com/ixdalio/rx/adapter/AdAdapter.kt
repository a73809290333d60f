/*
 * Binds AdModel items to RecyclerView rows from item_home_ad, loading each imageUrl into ad_image
 * through BaseImage and using the title as the image's content description. A tap passes the row's
 * view and its ad to the listener, which is read only at tap time: one set after binding still
 * gets taps, and with none set a tap is ignored.
 */
package com.ixdalio.rx.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.network.ad.AdModel
import com.longsichao.app.rx.base.image.BaseImage

/**
 * The pop-up ads: each its image; a tap hands the ad to the listener.
 */
class AdAdapter(private val context: Context, private val list: MutableList<AdModel>) : RecyclerView.Adapter<AdAdapter.Holder>() {

    interface OnItemClickListener {
        fun onItemClick(view: View, adModel: AdModel)
    }

    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_home_ad, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val ad = list[position]
        val image = holder.itemView.findViewById<ImageView>(R.id.ad_image)
        image.contentDescription = ad.title
        BaseImage.showImage(ad.imageUrl, image)
        // The lambda captures the ad bound here, so after a row is recycled and rebound it reports
        // its new ad.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, ad) }
    }
}
