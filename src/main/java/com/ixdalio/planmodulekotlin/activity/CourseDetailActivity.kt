/*
 * Shows one course of a plan: each resume fetches the course detail from the network, fills the
 * header and the collapsible description, and rebuilds the chapter list with a ChapterAdapter.
 * Tapping a chapter merges any higher locally stored progress into it, records it in the top-level
 * chapterData and opens the plan player, asking first through a dialog when there is no network.
 * When the player returns a result, onActivityResult saves the returned position to the local
 * progress table if it is ahead of the chapter's known progress, then uploads it and marks the row
 * uploaded on success. A receiver registered in init and unregistered in onDestroy refreshes the
 * adapter's download items on download broadcasts.
 */
package com.ixdalio.planmodulekotlin.activity

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.mediakit.MediaKit
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.adapter.ChapterAdapter
import com.ixdalio.planmodulekotlin.base.BaseActivity
import com.ixdalio.planmodulekotlin.base.OnRecyclerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.Chapter
import com.ixdalio.planmodulekotlin.entities.CourseDetailEntity
import com.ixdalio.planmodulekotlin.entities.LocalProgress
import com.ixdalio.planmodulekotlin.entities.LocalProgressTable
import com.ixdalio.planmodulekotlin.extensions.database
import com.ixdalio.planmodulekotlin.extensions.parseOpt
import com.ixdalio.planmodulekotlin.extensions.toVarargArray
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.planmodulekotlin.utils.Utils
import com.ixdalio.planmodulekotlin.utils.WaterMarkTextUtil
import com.ixdalio.dialog.CommonDialogFragment
import com.ixdalio.dialog.DialogBuilder
import com.ixdalio.qx.download.Download
import com.ixdalio.qx.download.entity.DownloadItem
import com.ixdalio.qx.download.util.HttpUtil
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.longsichao.app.rx.base.image.BaseImage
import com.umeng.analytics.MobclickAgent

import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

// Chapter last opened in the player; read back when the player returns a result.
var chapterData: Chapter? = null

class CourseDetailActivity : BaseActivity() {

    companion object {
        private val TAG = CourseDetailActivity::class.java.simpleName
    }

    /**
     * Read from the intent extras in init; if either ID is null or empty, getDataByNet loads
     * nothing, initView builds no adapter and no progress is uploaded.
     */
    var planId: String? = null
    var courseId: String? = null
    private var planName: String? = null

    /**
     * Empty until the first successful course load sets them from the response; courseName is also
     * the group key for the download lookup in refreshDownloadData.
     */
    var courseName: String = ""
    var courseImage: String = ""
    /**
     * Refilled in place on every load (cleared, then filled), and the click handler indexes into
     * this same list by adapter position.
     */
    var chapters: ArrayList<Chapter> = ArrayList()
    var adapter: ChapterAdapter? = null

    /**
     * Tracks whether the description shows all lines; InnerRunnable flips it, and initExpandView
     * resets it to false when the text has three or more lines.
     */
    private var isExpanded = false
    private val maxLines = 3
    private var downloadReceiver: DownloadReceiver? = null

    override fun getLayoutResId(): Int = R.layout.activity_course_detail
    /**
     * Runs the one-time setup: it reads the IDs and plan name, registers the download receiver for
     * two action strings and sets a watermark background built from the login name and app
     * version.
     */
    override fun init() {
        planId =intent.getStringExtra("plan_id")
        courseId = intent.getStringExtra("course_id")
        planName = intent.getStringExtra("plan_name")
        downloadReceiver = DownloadReceiver()
        registerReceiver(downloadReceiver, IntentFilter().apply {
            addAction("DOWNLOAD_IN_PROGRESS_ACTION")
            addAction("DOWNLOAD_FINISHED_ACTION")
        })
        // Stays hidden until initView finds no chapters and shows the empty state.
        findViewById<ImageView>(R.id.no_data_iv).visibility = View.INVISIBLE
        try {
            var versionName = ""
            try {
                val pi = packageManager.getPackageInfo(packageName, 0)
                // If the package lookup fails, versionName stays an empty string and the watermark
                // is still built.
                versionName = pi.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace(System.err)
            }

            // Any exception while building the watermark is caught and ignored, so init finishes
            // without a watermark background.
            window.decorView.background = WaterMarkTextUtil.waterMark(this,
                    getLoginName(), versionName)

        } catch (e: Exception) {

        }
    }

    /**
     * Reloads the course on every resume, including the return from the player, so the list and
     * server progress are fetched again each time.
     */
    override fun onResume() {
        super.onResume()
        getDataByNet()
        MobclickAgent.onPageStart("章节列表")
        RXAnalyties.onResume(this, "章节列表")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("章节列表")
        RXAnalyties.onPuase(this, "章节列表")
    }

    // Escapes single quotes for use inside a quoted SQL literal.
    private fun escapeSql(value: String?): String? = value?.replace("'", "''")

    // 每次返回课程列表页上传进度接口，如果本地存储此章节进度大于以前进度，上传此进度信息。
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the plan player with RESULT_OK are handled, and nothing happens if no
        // chapter was tapped since the process started.
        if (requestCode == MediaKit.REQUEST_PLAN_PLAYER_ACTIVITY && resultCode == Activity.RESULT_OK) {
            chapterData ?: return
            // A missing intent or missing extra gives a position of 0, which never passes the
            // comparison below.
            var progress = data?.getIntExtra("ARG_PLAY_PROCESS", 0) ?: 0
            val local_progress = LocalProgress().apply {
                chapter_id = chapterData!!.id
                course_id = courseId ?: ""
                plan_id = planId ?: ""
                location = progress.toFloat()
                uploaded = false
                status = "incomplete"
                login_name = getLoginName()
            }
            // The chapter's location is truncated to Int before comparing, and syncProgress may
            // already have raised it from the local table. Example: a known location of 120.7
            // compares as 120, so 121 is saved and uploaded while 120 is ignored.
            if(progress > chapterData!!.study_progress.location?.toInt() ?: 0){
                // Selects the single row for this plan, course, chapter and login name; the same
                // filter is reused in the upload's success callback.
                val whereStr = "${LocalProgressTable.PLAN_ID} = '${escapeSql(planId)}' and ${LocalProgressTable.COURSE_ID} = '${escapeSql(courseId)}' and ${LocalProgressTable.CHAPTER_ID} = '${escapeSql(chapterData!!.id)}' and ${LocalProgressTable.LOGIN_NAME} = '${escapeSql(getLoginName())}'"
                database.use {
                    val local_progress_query = select(LocalProgressTable.TABLE_NAME).whereArgs(whereStr).parseOpt { LocalProgress(HashMap(it)) }

                    // With no row, the record is inserted; with a row, it is updated only when the
                    // new location is larger, so the local position never moves back here.
                    if(local_progress_query == null){
                        insert(LocalProgressTable.TABLE_NAME, *local_progress.map.toVarargArray())
                    }
                    else{
                        if(local_progress.location > local_progress_query.location){
                            update(LocalProgressTable.TABLE_NAME, *local_progress.map.toVarargArray()).whereArgs("${LocalProgressTable.ID}={id}", "id" to local_progress_query._id).exec()
                        }
                    }
                }
                // The local row is already written at this point; the upload needs both IDs and is
                // skipped without them.
                if( planId.isNullOrEmpty() || courseId.isNullOrEmpty()) return
                ApiPlan().saveProgress(
                        getLoginName(),
                        planId!!,
                        courseId!!,
                        chapterData!!.id,
                        local_progress.location.toInt().toString(),
                        object : Network.OnResponseBaseListener{
                            // Failure and error only log, so the row keeps uploaded = false.
                            override fun onFailure(status: Int, message: String) {
                                Log.d(TAG, "onFailure: $status $message")
                            }

                            override fun onError(message: String) {
                                Log.d(TAG,"onError: $message")
                            }

                            // Re-reads the row and writes the full record with uploaded set to
                            // true, inserting it again if the row is no longer there.
                            override fun onSuccess() {
                                local_progress.uploaded = true
                                database.use {
                                    val local_progress_query = select(LocalProgressTable.TABLE_NAME).whereArgs(whereStr).parseOpt { LocalProgress(HashMap(it)) }

                                    if(local_progress_query == null){
                                        insert(LocalProgressTable.TABLE_NAME, *local_progress.map.toVarargArray())
                                    }
                                    else{
                                        update(LocalProgressTable.TABLE_NAME, *local_progress.map.toVarargArray()).whereArgs("${LocalProgressTable.ID}={id}", "id" to local_progress_query._id).exec()
                                    }
                                    Log.i("onSuccess"," database.use为了返回any的log")
                                }
                            }

                        }
                )

            }
        }
    }

    /**
     * Chooses between the list and the empty state, then attaches a new adapter. Only the first
     * chapter's video is checked: if chapters[0].video is empty, the whole list is hidden behind
     * the not_support_video message.
     */
    private fun initView() {

        if (chapters.size > 0) {
            if (TextUtils.isEmpty(chapters[0].video)) {
                findViewById<RecyclerView>(R.id.chapter_list).visibility = View.GONE
                findViewById<TextView>(R.id.no_data_tv).text = getString(R.string.not_support_video)
                findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE
            } else {
                findViewById<RecyclerView>(R.id.chapter_list).visibility = View.VISIBLE
                findViewById<View>(R.id.no_data_layout).visibility = View.GONE
            }
        } else {
            findViewById<ImageView>(R.id.no_data_iv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.no_data_tv).text = "暂无章节信息"
            findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.chapter_list).visibility = View.GONE
        }

        findViewById<RecyclerView>(R.id.chapter_list).layoutManager = LinearLayoutManager(this)
        // initView runs on every load; the divider is added once.
        if (findViewById<RecyclerView>(R.id.chapter_list).itemDecorationCount == 0) {
            findViewById<RecyclerView>(R.id.chapter_list).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        }
        var params: AdapterParams? = null
        // All three of planId, courseId and planName must be present; otherwise the method returns
        // and the list keeps any adapter set by an earlier load.
        if (planId.isNullOrEmpty() || courseId.isNullOrEmpty() || planName.isNullOrEmpty()) {
            return
        } else {
            params = AdapterParams(planId!!, courseId!!, planName!! , courseName, courseImage)
        }
        if (params != null) {
            // A new adapter is created on every load; it is given the shared chapters list and a
            // params bundle holding the course name and image set just before initView is called.
            adapter = ChapterAdapter(this, params, chapters,
                    object : OnRecyclerViewItemClickLister {
                        override fun onItemClick(position: Int) {
                            val chapter = chapters[position]
                            if (TextUtils.isEmpty(chapter.video)) {
                                ToastUtils.showToast(this@CourseDetailActivity, "播放失败,无效视频地址")
                                return
                            }

                            // Runs before the start position is read, so a higher locally saved
                            // position replaces the server's value for this chapter.
                            syncProgress(chapter)

                            // Set before the player starts so onActivityResult can tell which
                            // chapter the returned position belongs to.
                            chapterData = chapter
                            val location = chapter.study_progress.location?.toInt() ?: 0
                            // The start position is 0 when the status equals completed ignoring
                            // case, and the location otherwise; the last argument compares
                            // case-sensitively. Example: a status of Completed gives start 0 but a
                            // last argument of true.
                            val planData = PlanVideo(
                                    chapter.title,
                                    planId ?: "",
                                    courseId ?: "",
                                    chapter.id,
                                    chapter.videoUrl,
                                    chapter.ppts,
                                    if ("completed".equals(chapter.study_progress.status, true)) {
                                        0
                                    } else {
                                        location
                                    },
                                    chapter.study_progress.status != "completed")

                            // Offline flow: cancel does nothing, ignore opens the player directly
                            // only for chapters that are not completed, and confirm launches it
                            // through a PauseEntityTask run on HttpUtil's thread pool.
                            if (!NetUtil.isNetworkAvalibleService(this@CourseDetailActivity)) {
                                val dialog: CommonDialogFragment = CommonDialogFragment.newInstance(DialogBuilder()
                                        .setMessage(getString(R.string.dialog_message))
                                        .setPositiveText(getString(R.string.commit))
                                        .setNegativeText(getString(R.string.cancel))
                                        .setNeutralText(getString(R.string.ignore)))
                                dialog.setFragmentInteractionListener(object : CommonDialogFragment.OnFragmentInteractionListener {
                                    override fun onItemNegativeClick(dialog: Dialog?) {
                                    }

                                    override fun onItemNeutralClick(dialog: Dialog?) {
                                        if (chapter.study_progress.status == "completed") {
                                            return
                                        } else {
                                            PlanPlayerActivity.newInstance(this@CourseDetailActivity, planData)
                                        }
                                    }

                                    override fun onItemPositiveClick(dialog: Dialog?) {
                                        HttpUtil.getThreadPoolExecutor().execute(object : PauseEntityTask() {
                                            override fun doInCurrentThread() {
                                                PlanPlayerActivity.newInstance(this@CourseDetailActivity, planData)
                                            }
                                        })
                                    }

                                })
                                dialog.show(supportFragmentManager, "dialog")
                                return
                            }
                            // Online flow: the progress dialog is toggled first, then the player
                            // is opened from doInCurrentThread of a PauseEntityTask run on
                            // HttpUtil's pool.
                            Utils.toggleProgressDialog(this@CourseDetailActivity)
                            val pausedEntityTask = object : PauseEntityTask() {
                                override fun doInCurrentThread() {
                                    PlanPlayerActivity.newInstance(this@CourseDetailActivity, planData)
                                }
                            }
                            HttpUtil.getThreadPoolExecutor().execute(pausedEntityTask)

                        }
                    })
            findViewById<RecyclerView>(R.id.chapter_list).adapter = adapter
        }

    }

    /**
     * Looks up the local row with bound arguments and changes the chapter in place only when the
     * local location is greater. Example: local 300 against server 250 sets 300; a null server
     * location counts as 0.
     */
    fun syncProgress(chapter: Chapter) {
        database.use {
            val localProgress = select(LocalProgressTable.TABLE_NAME).whereArgs("(${LocalProgressTable.PLAN_ID} = {planId}) and (${LocalProgressTable.COURSE_ID} = {courseId} and (${LocalProgressTable.CHAPTER_ID} = {chapterId} and (${LocalProgressTable.LOGIN_NAME} = {loginName})))",
                    "planId" to (planId ?: ""),
                    "courseId" to (courseId ?: ""),
                    "chapterId" to chapter.id,
                    "loginName" to getLoginName())
                    .parseOpt { LocalProgress(HashMap(it)) }
            if (localProgress != null) {
                if (localProgress.location > (chapter.study_progress.location ?: 0F)) {
                    chapter.study_progress.location = localProgress.location
                }
            }
        }
    }

    /**
     * lineCount is read right after the text is set. Example: two lines hide the toggle; three or
     * more show the expand label with a down icon and collapse the text to three lines. The click
     * listener is attached in both cases.
     */
    private fun initExpandView(desc: String?) {
        if (desc.isNullOrEmpty()) {
            findViewById<View>(R.id.expand_textview).visibility = View.GONE
        } else {
            findViewById<View>(R.id.expand_textview).visibility = View.VISIBLE
            findViewById<TextView>(R.id.info).text = Html.fromHtml(desc)
            if (findViewById<TextView>(R.id.info).lineCount < maxLines) {
                findViewById<TextView>(R.id.expanded_view).visibility = View.GONE
                findViewById<TextView>(R.id.info).maxLines = maxLines
            } else {
                isExpanded = false
                findViewById<TextView>(R.id.expanded_view).visibility = View.VISIBLE
                findViewById<TextView>(R.id.info).maxLines = maxLines
                findViewById<TextView>(R.id.expanded_view).text = resources.getString(R.string.expand)
                findViewById<TextView>(R.id.expanded_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.expand_down, 0, 0, 0)
            }
        }
        findViewById<TextView>(R.id.expanded_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The toggle is posted to the view's message queue, so it runs after the current
                // click has been handled.
                v.post(InnerRunnable())
            }
        })

    }

    /**
     * Shows the loading layout and hides it again on error, failure and success, including a
     * success with a null model, which then changes nothing else.
     */
    private fun getDataByNet() {
        if (planId.isNullOrEmpty() || courseId.isNullOrEmpty()) {
            return
        } else {
            //激活进度条
            findViewById<View>(R.id.detail_refresh_data_layout).visibility = View.VISIBLE
            ApiPlan().courseInfo(getLoginName(), planId!!, courseId!!, object : Network.OnResponseModelListener<CourseDetailEntity> {
                override fun onError(message: String) {
                    ToastUtils.showToast(this@CourseDetailActivity, message)
                    findViewById<View>(R.id.detail_refresh_data_layout).visibility = View.GONE
                }

                override fun onSuccess(model: CourseDetailEntity?) {
                    findViewById<View>(R.id.detail_refresh_data_layout).visibility = View.GONE
                    if (model == null) {
                        return
                    }
                    courseName = model.name
                    courseImage = model.image_url
                    findViewById<TextView>(R.id.course_name).text = model.name
                    BaseImage.showImage(model.image_url, findViewById<ImageView>(R.id.imageView))
                    // A missing teacher or teacher name falls back to the placeholder text.
                    if (model.teacher?.name == null) {
                        findViewById<TextView>(R.id.teacher).text = resources.getString(R.string.teacher, "暂无")
                    } else {
                        findViewById<TextView>(R.id.teacher).text = resources.getString(R.string.teacher, model.teacher?.name)
                    }
                    findViewById<TextView>(R.id.duration).text = resources.getString(R.string.total_duration, model.duration)
                    // Order matters: the list is refilled before initView builds the adapter, and
                    // refreshDownloadData runs last because it needs that adapter.
                    chapters.clear()
                    chapters.addAll(model.chapters)
                    initView()
                    initExpandView(model.desc)

                    refreshDownloadData()
                }

                override fun onFailure(status: Int, message: String) {
                    ToastUtils.showToast(this@CourseDetailActivity, message)
                    findViewById<View>(R.id.detail_refresh_data_layout).visibility = View.GONE
                }
            })
        }


    }

    /**
     * Does nothing until there are chapters and an adapter; it then passes the download items for
     * this course name and plan name to the adapter, cast to ArrayList.
     */
    private fun refreshDownloadData() {
        if (chapters.isNotEmpty() && adapter != null) {
            adapter!!.setDownloadItems(Download.getDownloadItemsByGroupAndType(courseName, planName ) as ArrayList<DownloadItem>)
        }
    }


    /**
     * Switches the description between three lines and Int.MAX_VALUE lines, updates the label and
     * flips isExpanded; the icon is chosen from the new value of the flag.
     */
    inner class InnerRunnable : Runnable {
        override fun run() {
            if (isExpanded) {
                findViewById<TextView>(R.id.info).maxLines = maxLines
                findViewById<TextView>(R.id.expanded_view).text = resources.getString(R.string.expand)
                isExpanded = false
            } else {
                findViewById<TextView>(R.id.info).maxLines = Integer.MAX_VALUE
                findViewById<TextView>(R.id.expanded_view).text = resources.getString(R.string.retract)
                isExpanded = true
            }

            findViewById<TextView>(R.id.expanded_view).setCompoundDrawablesWithIntrinsicBounds(
                    if (isExpanded) R.drawable.expand_up else R.drawable.expand_down, 0, 0, 0)

        }
    }

    /**
     * Both broadcast actions refresh the download items in the same way; the in-progress action
     * also writes a log line.
     */
    inner class DownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "DOWNLOAD_FINISHED_ACTION" -> {
                    refreshDownloadData()
                }
                "DOWNLOAD_IN_PROGRESS_ACTION" -> {
                    Log.i("ChapterFragment", "Download.DOWNLOAD_IN_PROGRESS_ACTION")
                    refreshDownloadData()
                }
            }
        }
    }

    /**
     * Unregisters the receiver registered in init; the null check skips this if init never created
     * it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver)
        }
    }

    /**
     * Carries the plan and course identity plus the course name and image into ChapterAdapter; it
     * is built only when the IDs and plan name are non-empty.
     */
    data class AdapterParams(
            var planId: String,
            var courseId: String,
            var planName: String,
            var courseName: String,
            var courseImage: String
    )
}
