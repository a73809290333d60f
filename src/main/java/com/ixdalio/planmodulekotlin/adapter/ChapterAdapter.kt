/*
 * Binds a course's chapter rows and drives each row's download control. The activity pushes the
 * current download list through setDownloadItems, which redraws every row. onBindViewHolder
 * matches each chapter to a download by title, copies the matched item onto the chapter, and shows
 * its study status and download state. The download button stores that state as an Int tag. Its
 * click listener reads the tag to queue a new download, start a waiting one or stop a running one,
 * and updates the row right away, before the download library reports back. On mobile data without
 * the stored permission, a confirm dialog can grant it and replay the click.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.activity.CourseDetailActivity
import com.ixdalio.planmodulekotlin.base.BaseAdapter
import com.ixdalio.planmodulekotlin.base.OnRecyclerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.Chapter
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.qx.download.Download
import com.ixdalio.qx.download.entity.DownloadItem
import com.ixdalio.qx.download.util.HttpUtil

/**
 * params supplies the course and plan fields that are copied into each new DownloadItem. list is
 * the same list handed to BaseAdapter and is read here by position.
 */
class ChapterAdapter(context: Context, params: CourseDetailActivity.AdapterParams, list: ArrayList<Chapter>, listener: OnRecyclerViewItemClickLister) : BaseAdapter<Chapter>(list, listener) {
    private var context = context
    private var list = list
    private var params: CourseDetailActivity.AdapterParams = params
    /**
     * Holds the latest snapshot of downloads, and each row finds its entry by chapter title. It
     * stays one list instance, and setDownloadItems changes only its contents.
     */
    val downloadItems: ArrayList<DownloadItem> = arrayListOf()

    override fun getLayoutResId(): Int {
        return R.layout.item_chapter_list
    }

    /**
     * Copies value into downloadItems rather than keeping the caller's list, so later changes by
     * the caller show only after the next call. It then redraws every row so statuses and
     * percentages refresh.
     */
    fun setDownloadItems(value: ArrayList<DownloadItem>) {
        downloadItems.clear()
        downloadItems.addAll(value)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entity = list[position]
        holder.itemView.findViewById<TextView>(R.id.chapter_name).text = entity.title
        holder.itemView.findViewById<TextView>(R.id.duration).text = entity.duration

        // A null status gets the not-learned look, because the when below has no branch for null.
        // A status other than the three strings leaves the label and background as the reused row
        // had them.
        if (entity.study_progress.status == null) {
            holder.itemView.findViewById<TextView>(R.id.status).setBackgroundResource(R.drawable.dark_gray_rectangle)
            holder.itemView.findViewById<TextView>(R.id.status).text = holder.itemView.context.getString(R.string.not_learn)
        }
        when (entity.study_progress.status) {
            "completed" -> {
                holder.itemView.findViewById<TextView>(R.id.status).setBackgroundResource(R.drawable.orange_rectangle)
                holder.itemView.findViewById<TextView>(R.id.status).text = holder.itemView.context.getString(R.string.done)
            }
            "incomplete" -> {
                holder.itemView.findViewById<TextView>(R.id.status).setBackgroundResource(R.drawable.rectangle_button)
                holder.itemView.findViewById<TextView>(R.id.status).text = holder.itemView.context.getString(R.string.learning)
            }
            "not attempted" -> {
                holder.itemView.findViewById<TextView>(R.id.status).setBackgroundResource(R.drawable.dark_gray_rectangle)
                holder.itemView.findViewById<TextView>(R.id.status).text = holder.itemView.context.getString(R.string.not_learn)
            }
        }

        // Shows the button only when online. The status switch below runs afterwards and can still
        // hide it for a finished download.
        if (NetUtil.isNetworkAvalibleService(holder.itemView.context)) {
            holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.GONE
        }

        // Download status: -1 failed, 0 not downloaded, 1 waiting, 2 downloading, 3 downloaded
        var status = 0
        // load is only shown for status 2. The loop takes the first download whose title equals
        // the chapter title. With no match, status stays 0 and the chapter keeps whatever
        // downloadItem it already had.
        var load = ""
        for (item in downloadItems) {
            if (item.title == entity.title) {
                // A matched item must carry a non-null status, since !! throws otherwise.
                status = item.status!!
                // The percentage is truncated: 512 of 2048 bytes gives 0.25 * 100 = 25, shown as
                // 25%. A total of 0 or less shows a fixed text instead of dividing.
                load = if (item.total_size > 0) ((item.download_size.toFloat() / item.total_size) * 100).toInt().toString() + "%" else "下载中"
                // Stored on the chapter so that the click listener's status-1 branch can hand this
                // same item to Download.start.
                entity.downloadItem = item
                val downloadItem = entity.downloadItem
                if (downloadItem != null && downloadItem.status != null && downloadItem.status == 3) {
                    if (!TextUtils.isEmpty(downloadItem.location)) {
                        entity.video = "file://" + downloadItem.location
                    }

                }
                break
            }
        }

        // The tag carries the state to the click listener, which reads it at click time rather
        // than at bind time.
        holder.itemView.findViewById<Button>(R.id.load_button).tag = status
        // A reused row drops the red of a failed download.
        holder.itemView.findViewById<TextView>(R.id.load_tv).setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_color))
        // Each branch sets both the button background and the label text, so a recycled row never
        // keeps the previous chapter's look.
        when (status) {
            0 -> {
                holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                holder.itemView.findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.undownload)
                holder.itemView.findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_undownload)
            }
            1 -> {
                holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                holder.itemView.findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.waitingdown)
                holder.itemView.findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_wait_download)
            }
            2 -> {
                holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                holder.itemView.findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.pausedown)
                holder.itemView.findViewById<TextView>(R.id.load_tv).text = load
            }
            // Hides the button for a finished download, overriding the network check above.
            3 -> {
                holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.GONE
                holder.itemView.findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.pausedown)
                holder.itemView.findViewById<TextView>(R.id.load_tv).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_downloaded)
            }
            -1 -> {
                holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                holder.itemView.findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.undownload)
                holder.itemView.findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_download_failed)
                holder.itemView.findViewById<TextView>(R.id.load_tv).setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.red))
            }
        }

        // Each click re-reads the tag and moves the row one step: 2 goes to 1 and stops, 1 goes to
        // 2 and starts, and 0 goes to 1 and queues a new download. The tag and look change before
        // the download library responds, and a later setDownloadItems call redraws the row from
        // the reported state.
        holder.itemView.findViewById<Button>(R.id.load_button).setOnClickListener {
            val utils = PreferenceUtils(holder.itemView.context)
            when (it.tag as Int) {
                2 -> {
                    holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                    holder.itemView.findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.waitingdown)
                    holder.itemView.findViewById<Button>(R.id.load_button).tag = 1
                    holder.itemView.findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_wait_download)
                    Download.stop()
                }
                1 -> {
                    if (!NetUtil.isNetworkAvalibleService(holder.itemView.context)) {
                        Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.request_no_net), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // On mobile data, starting a waiting download needs the stored permission.
                    // Unlike the status-0 branch, no dialog is offered here.
                    if (!NetUtil.isWifi(holder.itemView.context) && !utils.canUse3gDownload) {
                        Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.request_data_not_use3g), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                    holder.itemView.findViewById<Button>(R.id.load_button).tag = 2
                    holder.itemView.findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.pausedown)
                    holder.itemView.findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_downloading)
                    // Download.start runs on the shared pool, off the main thread. A chapter never
                    // matched during bind has no downloadItem, so the task returns without
                    // starting anything while the row already shows downloading.
                    HttpUtil.getThreadPoolExecutor().execute {
                        try {
                            val item = entity.downloadItem ?: return@execute
                            Download.start(item)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                0 -> {
                    if (!NetUtil.isNetworkAvalibleService(holder.itemView.context)) {
                        Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.request_no_net), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // On mobile data the user is always warned. Without the stored permission, the
                    // dialog offers to grant it and this click ends here.
                    if (!NetUtil.isWifi(holder.itemView.context)) {
                        Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.connection_change_to_mobile_tips), Toast.LENGTH_SHORT).show()
                        if (!utils.canUse3gDownload) {
                            networkAlertDialog(it as Button)
                            Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.request_data_not_use3g), Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                    }
                    // The row shows waiting before the item is built, so each failure path below
                    // must restore tag 0 and the not-downloaded look.
                    holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                    holder.itemView.findViewById<Button>(R.id.load_button).tag = 1
                    holder.itemView.findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.waitingdown)
                    holder.itemView.findViewById<TextView>(R.id.load_tv).text = holder.itemView.context.getString(R.string.chapter_list_wait_download)
                    try {
                        val downloadItem = DownloadItem()
                        downloadItem.status = 1
                        downloadItem.group_title = params.courseName
                        downloadItem.img = params.courseImage
                        downloadItem.title = entity.title
                        // Without a plan name, the item is never added. The row reverts and a
                        // fixed message is shown.
                        if (TextUtils.isEmpty(params.planName)) {
                            holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                            holder.itemView.findViewById<Button>(R.id.load_button).tag = 0
                            holder.itemView.findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.undownload)
                            holder.itemView.findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_undownload)
                            ToastUtils.showToast(holder.itemView.context, "下载异常,稍后请从首页点击培训进入课程点击下载.");
                            return@setOnClickListener
                        }
                        downloadItem.type = params.planName
                        downloadItem.download_url = entity.videoUrl
                        downloadItem.pland_id = params.planId
                        downloadItem.course_id = params.courseId
                        downloadItem.chapter_id = entity.id
                        // If add returns false, the row reverts to not-downloaded without a
                        // message.
                        if (!Download.add(downloadItem)) {
                            holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                            holder.itemView.findViewById<Button>(R.id.load_button).tag = 0
                            holder.itemView.findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.undownload)
                            holder.itemView.findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_undownload)
                        }
                    } catch (e: Exception) {
                        // Any exception while building or adding the item also restores tag 0 and
                        // the not-downloaded look, but leaves the button visibility as set above.
                        e.printStackTrace()
                        holder.itemView.findViewById<Button>(R.id.load_button).tag = 0
                        holder.itemView.findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.undownload)
                        holder.itemView.findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_undownload)
                    }
                }
            }
        }
    }

    /**
     * Confirms downloading on mobile data, while negative only closes the dialog. Positive saves
     * the permission first and then replays the click. The button tag is still 0, so the replay
     * passes the permission check and queues the download. Replaying before saving would bring the
     * dialog straight back.
     */
    private fun networkAlertDialog(button: Button) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage("当前网络为2G/3G/4G\n是否确定开启允许下载?")
        builder.setNegativeButton(R.string.cancel, { dialog: DialogInterface, which: Int ->
            dialog.dismiss()
        })
        builder.setPositiveButton(R.string.commit, { dialog: DialogInterface, which: Int ->
            val preferenceUtils = PreferenceUtils(context)
            preferenceUtils.saveCanUse3gDownload(true)
            button.performClick()
            dialog.dismiss()
        })
        builder.show()
    }

}
