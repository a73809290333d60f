/*
 * Shows one button per job type, labelled with its name, and passes button taps to
 * onItemClickListener with the tapped position. Each holder attaches its click handler once when
 * created; binding only sets the label.
 */
package com.ixdalio.rx.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R
import com.ixdalio.rx.network.user.JobTypeModel

class JobTypeAdapter(data: List<JobTypeModel.JobType>) :
    RecyclerView.Adapter<JobTypeAdapter.JobTypeViewHolder>() {
    /**
     * A null list gives zero items.
     */
    private var data: List<JobTypeModel.JobType>? = data

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Taps are ignored while this is null.
     */
    var onItemClickListener: OnItemClickListener? = null
    inner class JobTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        /**
         * The listener is attached once per holder, not on each bind, since holders are reused.
         */
        init {
            val jobTypeButton: AppCompatButton = itemView.findViewById(R.id.jobTypeButton)
            jobTypeButton.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            if (null != onItemClickListener){
                // The view passed on is the button; the position can be RecyclerView.NO_POSITION
                // while the item is being removed.
                onItemClickListener!!.onItemClick(v, bindingAdapterPosition)
            }
        }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobTypeViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.job_type_item_view, parent, false)
        return JobTypeViewHolder(view)
    }

    override fun onBindViewHolder(holder: JobTypeViewHolder, position: Int) {
        val jobType = data?.get(position)
        if (jobType != null) {
            val jobTypeButton = holder.itemView.findViewById<AppCompatButton>(R.id.jobTypeButton)
            jobTypeButton.text = jobType.name
        }
    }
}
