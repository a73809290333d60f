/*
 * Drives the list on a course description screen: a header row for the course, a comment-count
 * row, one row per comment, and an optional footer saying either that there are no comments or
 * that no more pages follow. All rows live in one mutable list of mixed objects, and each row's
 * kind comes from the runtime type or sentinel value of its entry. setComment replaces or extends
 * the list with a course and a page of comments. refreshComment drops one comment after a delete
 * started from that comment's row succeeds. Both recompute the footer and mostly send ranged
 * notifications, so only the affected rows are rebound.
 */
package com.ixdalio.rx.adapter

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.network.comment.CourseComment
import com.ixdalio.rx.network.common.Comment
import com.ixdalio.rx.network.course.CourseInfoModel
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.RoundImageView
import com.longsichao.app.rx.base.image.BaseImage

/**
 * setComment arranges values in a fixed order: CourseModel at 0, an Int marker at 1, then Comment
 * entries, then at most one footer string.
 */
class TaoCourseDescFragmentAdapter(var values:MutableList<Any>):RecyclerView.Adapter<TaoCourseDescFragmentAdapter.ViewHolder>(){
    /**
     * View types are layout resource ids, so onCreateViewHolder inflates the view type directly.
     */
    private val VIEW_TYPE_HEADER=R.layout.fragment_tao_course_desc_header
    private val VIEW_TYPE_COMMENT_COUNT=R.layout.item_comment_count
    private val VIEW_TYPE_ITEM=R.layout.comment_item
    private val VIEW_TYPE_NO_DATA=R.layout.download_empty_layout
    private val VIEW_TYPE_NO_NEXT=R.layout.inc_v_more

    /**
     * These sentinel strings mark footer rows in values and are matched by equality, which is how
     * remove() finds them.
     */
    private val NO_DATA="NO DATA"
    private val HAVE_NEXT="HAVE NEXT"
    private val NO_NEXT="NO NEXT"

    private var dialog:AlertDialog?=null

    /**
     * Holds the count shown in the count row. The Int stored at position 1 only marks that row's
     * type, so this field is what gets displayed and decremented.
     */
    private var commentCount=0

    /**
     * A non-null course rebuilds the list from scratch (header, count marker, comments). Passing
     * only a model appends its comments to the existing list, which is how later pages are added.
     */
    fun setComment(course:CourseInfoModel.CourseModel?,model: CourseComment?){
        val oldSize=values.size
        if(course!=null) {
            values.clear()
            values.add(course)
            values.add (model?.count?:0)
        }
        if(model!=null) {
            commentCount=model.count
            values.addAll(model.list)
        }
        // Old footers are stripped before a new one is chosen, so only one footer ends the list.
        values.remove(NO_DATA)
        values.remove(HAVE_NEXT)
        values.remove(NO_NEXT)

        // Comments come in pages of 10; an incomplete page means the end was reached
        if(values.size==2){
            values.add(NO_DATA)
        }else{
            // For example, 23 comments give a size of 25 and (25-2)%10 is 3, so NO_NEXT is added.
            // With exactly 20 comments no footer is added, because another page may exist.
            if((values.size-2)%10!=0){
                values.add(NO_NEXT)
            }
        }
        // Rows past the old end are inserted, or removed when the list shrank
        notifyItemRangeChanged(1,minOf(oldSize,values.size)-1)
        if(values.size>oldSize){
            notifyItemRangeInserted(oldSize,values.size-oldSize)
        }else{
            notifyItemRangeRemoved(values.size,oldSize-values.size)
        }
    }

    /**
     * position must be the adapter position the comment had at bind time. The comment itself is
     * removed by equality, not by index.
     */
    fun refreshComment(comment: Comment, position: Int){
        // The count never goes below zero.
        if(commentCount>0){
            commentCount--
        }
        values.remove(comment)
        values.remove(NO_DATA)
        values.remove(HAVE_NEXT)
        values.remove(NO_NEXT)
        if(values.size==2){
            values.add(NO_DATA)
        }else{
            if((values.size-2)%10!=0){
                values.add(NO_NEXT)
            }
        }
        notifyItemRemoved(position)
        // A size of 3 means header, count marker and NO_DATA, so the last comment was just deleted
        // and the whole list is rebound to show the empty row.
        if(values.size==3){
            notifyDataSetChanged()
        }else{
            // Rows from the removed position onward are rebound so their delete listeners capture
            // their new positions.
            notifyItemRangeChanged(position,values.size-position)
        }
    }

    inner class ViewHolder(view:View):RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view=LayoutInflater.from(parent.context).inflate(viewType,parent,false)
        return ViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            values[position] is CourseInfoModel.CourseModel -> VIEW_TYPE_HEADER
            values[position] is Int -> VIEW_TYPE_COMMENT_COUNT
            values[position] is Comment -> VIEW_TYPE_ITEM
            // Any other entry, NO_NEXT or HAVE_NEXT, falls through to the end-of-list row.
            values[position] == NO_DATA -> VIEW_TYPE_NO_DATA
            else -> VIEW_TYPE_NO_NEXT
        }
    }

    override fun getItemCount(): Int {
        return values.size
    }

    override fun onBindViewHolder(holder: TaoCourseDescFragmentAdapter.ViewHolder, position: Int) {
        val itemView=holder.itemView
        // Optional sections are hidden first and shown only when their data exists, so a rebind
        // with a different course does not leave stale ones visible.
        if(values[position] is CourseInfoModel.CourseModel){
            val model=values[position] as CourseInfoModel.CourseModel
            itemView.findViewById<TextView>(R.id.title).text=model.name
            itemView.findViewById<TextView>(R.id.hours).text="考核学时："+model.testHours
            itemView.findViewById<View>(R.id.line2).visibility=View.GONE
            if(!model.teacher.isNullOrBlank()){
                itemView.findViewById<View>(R.id.line2).visibility=View.VISIBLE
                itemView.findViewById<TextView>(R.id.teacher).text="讲师:${model.teacher}"
            }
            itemView.findViewById<Button>(R.id.related_count).visibility=View.GONE
            itemView.findViewById<View>(R.id.view4).visibility=View.GONE
            // The related-course count shows only for types other than "package" (ignoring case)
            // and only when there is at least one related course.
            if(!"package".equals(model.type,true)&&model.relatedCount>0){
                itemView.findViewById<Button>(R.id.related_count).text="相关课程共${model.relatedCount}门"
                itemView.findViewById<Button>(R.id.related_count).visibility=View.VISIBLE
                itemView.findViewById<View>(R.id.view4).visibility=View.VISIBLE
            }
            itemView.findViewById<WebView>(R.id.desc_wv).run {
                settings.run {
                    defaultTextEncodingName = "utf-8"
                    javaScriptEnabled = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

                }
                // The description HTML is inserted as-is into a wrapper that fixes the viewport
                // and limits images to the page width.
                var html = """<html lang="en"><head><meta charset="UTF-8"><meta content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0" name="viewport" /><style>img{max-width:100%;}</style></head><body style="margin:0px;font-size:14px;color:#666666;"><div id="_content_div">${model.desc}</div></body></html>"""
                loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                // Setting a WebViewClient makes link loads stay inside this WebView instead of
                // being handed to another app.
                webViewClient = object : WebViewClient() {}
                setScrollContainer(false)
                // Consume long presses so the description cannot be selected
                setOnLongClickListener { true }
            }

            itemView.findViewById<TextView>(R.id.plays).text="${model.plays}次学习"

            if(model.isShowBuy){
                val expiryDate=model.expiryDate
                // An expiryDate of -1 means the purchase never expires, and any other value is
                // shown as a number of days.
                if(expiryDate==-1){
                    itemView.findViewById<TextView>(R.id.expiry).text="付款后永久有效"
                }else{
                    itemView.findViewById<TextView>(R.id.expiry).text="付款后${expiryDate}天有效"
                }
            }else{
                // A null or blank userExpiryDate counts as -1, which means permanent. A non-blank
                // value must be an integer, since toInt throws otherwise.
                val expiryDate=if(!model.userExpiryDate.isNullOrBlank()) model.userExpiryDate?.toInt()?:-1 else -1
                if(-1==expiryDate){
                    itemView.findViewById<TextView>(R.id.expiry).text="课程永久有效"
                }else{
                    itemView.findViewById<TextView>(R.id.expiry).text="课程有效期剩余${expiryDate}天"
                }
            }
        }else if(values[position] is Int){
            // The text comes from commentCount, not from the Int entry at this position.
            itemView.findViewById<TextView>(R.id.comments).text="评论($commentCount)"
        }else if(values[position] is Comment){
            val comment=values[position] as Comment
            val author=comment.author
            if(author!=null) {
                BaseImage.setAvatar(author.avatar_url, itemView.findViewById<RoundImageView>(R.id.user_photo))
                itemView.findViewById<TextView>(R.id.user_name).text=author?.name
            }

            itemView.findViewById<TextView>(R.id.content).text=comment.content
            itemView.findViewById<TextView>(R.id.time).text=comment.create_time

            itemView.findViewById<LinearLayout>(R.id.delete_ll).visibility=View.GONE
            val context=itemView.context
            // The delete control appears only when a user is logged in and their login name
            // matches the comment author's.
            if(!UserManager.getLoginName(context).isNullOrBlank()
                && null!=author
                &&UserManager.getLoginName(itemView.context)==author.login_name){
                itemView.findViewById<LinearLayout>(R.id.delete_ll).visibility=View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.delete_ll).setOnClickListener (object : View.OnClickListener{
                    override fun onClick(view: View) {

                        // On success, the position passed to refreshComment is the one captured
                        // when this row was bound.
                        ApiComment.remove(UserManager.getLoginName(context),comment.id,"course",object : Network.OnResponseBaseListener{
                            override fun onSuccess() {
                                ToastUtils.showToast(context,"删除成功")
                                refreshComment(comment,position)

                                (context as TaoCourseInfoActivity).run {
                                    badgeView.badgeNumber=badgeView.badgeNumber-1
                                }
                            }

                            override fun onFailure(status: Int, message: String) {
                                ToastUtils.showToast(context,message)
                            }

                            override fun onError(message: String) {
                                ToastUtils.showToast(context,message)
                            }

                        })

                    }

                })
            }

        }else if(values[position] ==NO_DATA){
            itemView.findViewById<TextView>(R.id.text).text="精彩评论需要你"
        }else{
            itemView.findViewById<TextView>(R.id.tv_more).text="~~~~我是有底线的~~~~"
        }
    }

    /**
     * Asks the user whether downloading over a mobile network is allowed. Confirming saves that
     * choice and clicks the given button again, so its action runs with the new setting.
     */
    private fun  networkAlertDialog(context: Context,button: LinearLayout) {

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_commit, null)
        view.findViewById<Button>(com.ixdalio.app.zyjnts.lu.linyi.R.id.dialog_commit_button).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                PreferenceUtils(context).saveCanUse3gDownload(true)
                button.performClick()
                if (dialog != null) {
                    if (dialog!!.isShowing) {
                        dialog!!.dismiss()
                    }

                }
            }
        })

        view.findViewById<Button>(com.ixdalio.app.zyjnts.lu.linyi.R.id.dialog_cancel_im).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog!!.dismiss()
            }
        })
        view.findViewById<TextView>(com.ixdalio.app.zyjnts.lu.linyi.R.id.dialog_commit_message).text="当前网络为2G/3G/4G\n是否确定开启允许下载?"

        // A single dialog is created lazily and reused across calls.
        if (dialog == null) {
            dialog = AlertDialog.Builder(context).create()
        }
        if (!dialog!!.isShowing) {
            dialog?.show()
        }
        // The custom view is set after show() because AlertDialog installs its own content when
        // first shown, which would replace an earlier setContentView.
        dialog?.setContentView(view)
        dialog?.setCanceledOnTouchOutside(false)
    }


}
