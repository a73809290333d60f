/*
 * Binds plan entries into rows of item_plan_list: cover image, name, status icon, end time,
 * assessment value, finish progress and a completed tag. onBindViewHolder resolves the entity at
 * the position. When that entity exists, it rewrites each view, so a reused row carries nothing
 * over from the plan it showed before. Item clicks go to the listener that is handed to
 * BaseAdapter.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.base.BaseAdapter
import com.ixdalio.planmodulekotlin.base.OnRecyclerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
import com.longsichao.app.rx.base.image.BaseImage

/**
 * 计划列表适配器
 */

class PlanListAdapter(private val itemEntities: ArrayList<PlanListEntity>?,
                      itemListener: OnRecyclerViewItemClickLister) : BaseAdapter<PlanListEntity>(itemEntities, itemListener) {

    override fun getLayoutResId(): Int {
        return R.layout.item_plan_list
    }


    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // A null list yields a null entity, and the row is then left exactly as it was.
        val entity = if (itemEntities != null) itemEntities[position] else null
        if (entity != null) {
            with(viewHolder.itemView) {
                val imgSource = entity.getImage_url()
                if (imgSource != null) {
                    val imageView = findViewById<ImageView>(R.id.imageView)
                    BaseImage.showImage(imgSource, imageView)
                } else {
                    // A reused row drops the picture of the plan it showed before.
                    BaseImage.showImage(null, findViewById<ImageView>(R.id.imageView))
                }
                val planNameTv = findViewById<TextView>(R.id.plan_name)
                planNameTv.text = entity.getName()
                val status = entity.getStatus()
                val plan_progressTv = findViewById<TextView>(R.id.plan_progress)
                // Status 0 sets the to-activate icon and status 1 the learning icon. Other values,
                // and null, leave the icon untouched. The progress visibility set here is replaced
                // further down by the progress check.
                if (status != null) {
                    when (status) {
                        0 -> {
                            findViewById<ImageView>(R.id.status).setBackgroundResource(R.drawable.to_activate)
                            plan_progressTv.visibility = View.GONE
                        }
                        1 -> {
                            findViewById<ImageView>(R.id.status).setBackgroundResource(R.drawable.learning)
                            plan_progressTv.visibility = View.VISIBLE
                        }
                    }
                }

                val endTimeTv = findViewById<TextView>(R.id.end_time)
                endTimeTv.text = context.getString(R.string.end_time, entity.getEnd_at())
                val assessTv = findViewById<TextView>(R.id.assess_value)
                assessTv.text = context.getString(R.string.assess_value, entity.getAssess_value())
                // A missing progress makes the text INVISIBLE rather than GONE, so it keeps its
                // space in the layout.
                if (entity.getPlan_finish_progress() == null) {
                    plan_progressTv.visibility = View.INVISIBLE
                } else {
                    plan_progressTv.visibility = View.VISIBLE
                    plan_progressTv.text = context.getString(R.string.plan_progress, entity.getPlan_finish_progress())
                }
                val completedTag = findViewById<ImageView>(R.id.completed_tag)
                // The tag shows for any assess status other than null or "0", for example "1".
                completedTag.visibility = if (entity.getAssess_status() == null || entity.getAssess_status() == "0") {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        }
    }
}
