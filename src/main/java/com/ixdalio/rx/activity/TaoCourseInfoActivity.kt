/*
 * Drives a course detail screen: it loads the course from the server, shows a video player above
 * tabs for the description and the chapter or package list, and handles comments, buying and
 * favorites. Once a course arrives, the sections are flattened into two lists, every section and
 * the free-preview subset, and videoIndex or freeIndex walks through them. Bought sections get
 * their real address from a section-info request and play from a saved position. Player progress
 * ticks drive face checks, in-video quizzes and periodic study-time reports. Progress is saved
 * both to a local record and to the server, and leaving the page or moving to the next video waits
 * for that save through onSaveProgressListener.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.ixdalio.loading.listPageLoading
import com.ixdalio.loading.showLoadError
import com.ixdalio.loading.showLoadNoNet
import com.ixdalio.mediakit.play.video.view.SuperVideoPlayer
import com.ixdalio.qx.R
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.entity.CourseRecord
import com.ixdalio.rx.extensions.display
import com.ixdalio.rx.extensions.hideBar
import com.ixdalio.rx.extensions.showBar
import com.ixdalio.rx.face.BdFaceLivenessActivity
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.face.FaceLinvenessConfig
import com.ixdalio.rx.fragment.TaoCourseChapterFragment
import com.ixdalio.rx.fragment.TaoCourseDescFragment
import com.ixdalio.rx.fragment.TaoCoursePackageFragment
import com.ixdalio.rx.helper.RxDbHelp
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseInfoModel.ChapterModel
import com.ixdalio.rx.network.course.CourseInfoModel.CourseModel
import com.ixdalio.rx.network.course.CourseInfoModel.SectionModel
import com.ixdalio.rx.network.course.SectionInfoModel
import com.ixdalio.rx.payment.Payment
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.TimeUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.BackEditText
import com.githang.statusbar.StatusBarCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.longsichao.app.rx.base.image.BaseImage
import com.umeng.analytics.MobclickAgent

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.max

import kotlinx.android.synthetic.main.activity_tao_course_info.*

import q.rorbin.badgeview.QBadgeView

/**
 * Chapter-list taps arrive through onListFragmentInteraction, and player events arrive through the
 * VideoPlayCallback overrides further down.
 */
class TaoCourseInfoActivity : AppCompatActivity(), TaoCourseChapterFragment.OnListFragmentInteractionListener, SuperVideoPlayer.VideoPlayCallback {

    /**
     * The "from" extra, URL-encoded as UTF-8 and passed on to the course info request; it is empty
     * when the extra is absent.
     */
    private lateinit var from: String
    internal lateinit var courseId: String

    /**
     * Assigned only in updateView, after a course has loaded. Code that can run earlier checks
     * isPageAdapterInit first.
     */
    internal lateinit var pageAdapter: PageAdapter
    /**
     * Null until the course info request succeeds. Most handlers treat null as "not loaded" and do
     * nothing or take the not-bought path.
     */
    internal var course: CourseModel? = null

    var saveProgressDialog: AlertDialog? = null
    var saveFailDialog: AlertDialog? = null

    /**
     * Set once the player reports its first begin. From then on, onResume asks for a face check
     * before play continues.
     */
    private var playing: Boolean = false
    /**
     * When true, the next onResume skips the face prompt and clears the flag, so only a single
     * resume is exempted.
     */
    internal var hasChecked = false

    /**
     * While true, progress ticks stop feeding the study-time report.
     */
    internal var limitPlay: Boolean = false

    internal var currentChapterId = ""
    internal var currentSectionId = ""
    private var currentSectionName = ""

    /**
     * These are the codes getFreeVideo returns instead of a Video. NO_PREVIEW_AND_FREE_VIDEO
     * equals the method's starting result of 0, so a lookup that matches nothing also yields it.
     */
    private val FREE_VIDEO_ALL_PLAYED = 1
    private val FREE_VIDEO_URL_NULL = 2
    private val NO_PREVIEW_AND_FREE_VIDEO = 0
    private var freeVideos: MutableList<Video>? = null
    /**
     * Position in freeVideos of the preview last handed out. It starts at -1 because getFreeVideo
     * increments the index before reading, so the first sequential call reads index 0.
     */
    private var freeIndex = -1

    private var videos: MutableList<Video>? = null
    /**
     * Index into videos of the section being played. It is -1 when nothing has been chosen since
     * the last load, and -2 marks a replay that must ignore the stored record.
     */
    private var videoIndex = -1

    /**
     * Both values come from the latest player tick. saveRecord multiplies the duration by 1000
     * before formatting it as a time, so it is read as seconds there.
     */
    private var videoDuration = 0
    private var playProcess = 0

    private var currentChapter: ChapterModel? = null
    private var currentSection: SectionModel? = null
    /**
     * Start of the current watch, sent with each progress save. It is cleared after a matching
     * successful save and set again on resume or when a new video starts.
     */
    private var starttime: Date? = null

    private var isFavor = false
    private var currentMenu: Menu? = null

    private var portrait = true

    private var courseBelong = "net"
    internal lateinit var context: Context

    /**
     * Any message posted here only releases the orientation lock. The sensor can then rotate the
     * screen again after a forced portrait switch.
     */
    private val screenHandler: Handler = Handler {
        requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
        true
    }

    internal var packageId: String = ""

    /**
     * Formats starttime for the progress save request.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)


    /**
     * Player position at which the current stretch of play began. Study time is counted as
     * progress minus this value.
     */
    private var beginPlayProgress: Int = 0
    /**
     * Last study time computed by checkSubmitStudyStatus. A report is sent only when this value
     * changes, so repeated ticks at the same second send it once at most.
     */
    private var submitStudyTime: Int = 0

    lateinit var badgeView: QBadgeView

    /**
     * Local play record, reused and overwritten for whichever section is saved or looked up last.
     */
    private var courseRecord: CourseRecord? = null

    internal var playingVideo: Video? = null

    /**
     * Lets callers that can run before the first course load avoid touching the lateinit adapter.
     */
    fun isPageAdapterInit(): Boolean = this::pageAdapter.isInitialized

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_course_info)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.course_info_back)
        }

        context = this
        // The screen starts locked to portrait. onPlayBegin later releases the lock so the player
        // can rotate.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setPortraitView()

        // In landscape the toolbar back arrow only returns to portrait. On a chapter-type course,
        // leaving goes through onFinishSubmit so progress is saved first. Before the adapter
        // exists, the arrow does nothing.
        toolbar.setNavigationOnClickListener {
            if (portrait && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                if (isPageAdapterInit()) {
                    if (pageAdapter.fragments.size > 1 && pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                        onFinishSubmit()
                    } else {
                        onBackPressed()
                    }
                }
            } else {
                switchScreen(SCREEN_ORIENTATION_PORTRAIT)
            }
        }
        
        // The loading state covers the page until the course info request answers.
        root.listPageLoading()

        // course_id is required: the !! throws if the extra is missing.
        courseId = intent.getStringExtra("course_id")!!
        packageId = intent.getStringExtra("package_id") ?: ""
        // Only a non-empty extra replaces the "net" default.
        intent.getStringExtra("courseBelong")?.apply {
            if (this.isNotEmpty())
                courseBelong = this
        }

        try {
            from = if (intent.hasExtra("from")) {
                URLEncoder.encode(intent.getStringExtra("from"), "utf-8")
            } else {
                ""
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // Touch seeking and speed changes are turned off on this player.
        video_view.enableTouchBackForward(false)
        video_view.enablePlaySpeed(false)
        video_view.firstPlay()
        getCourseInfo()

        // Pressing back in an empty comment box drops its focus, and the focus listener below then
        // closes the box.
        comment_text.setBackListener(object : BackEditText.BackListener {
            override fun back(view: TextView) {
                if (comment_text.text.isNullOrBlank()) {
                    comment_text.clearFocus()
                }
            }
        })

        // Losing focus restores the bottom bar. The buy button is shown again unless the course is
        // loaded and bought.
        comment_text.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                comment_text.visibility = View.GONE
                comment_btn.visibility = View.INVISIBLE
                buy_button.visibility = if (null != course && course!!.isBuy) View.GONE else View.VISIBLE
                comment_tool_layout.visibility = View.VISIBLE
            }
        }

        badgeView = QBadgeView(context)
        badgeView.setBadgeBackgroundColor(ContextCompat.getColor(this, R.color.color_B4B4B4))
        badgeView.setBadgeGravity(Gravity.TOP or Gravity.END)
        badgeView.setBadgeTextSize(9f, true)
        // The comment count shows on the comment entry.
        badgeView.bindTarget(comment_tool_layout)

        // Opening the comment box hides the buy button and the comment entry and raises the
        // keyboard. Closing it is handled by the focus listener.
        comment_tool_layout.setOnClickListener {
            comment_text.visibility = View.VISIBLE
            comment_btn.visibility = View.VISIBLE
            comment_text.requestFocus()
            showSoftInput()
            buy_button.visibility = View.INVISIBLE
            comment_tool_layout.visibility = View.GONE
        }

        // Blank text sets an error on the field. When nobody is logged in, the tap does nothing.
        comment_btn.setOnClickListener {
            RXAnalyties.onEvent(this, it, "ADD_COMMENT")
            val comment_string = comment_text.text.toString()
            if (comment_string.isBlank()) {
                comment_text.error = "评论内容不能为空"
                return@setOnClickListener
            }

            if (UserManager.isLogin(context)) {
                commitComment(courseId, comment_string, UserManager.getLoginName(context), UserManager.getNickName(context))
                hideSoftInput()
            }
        }

        // For a logged-in user, a course with isShowBuy false is added for free; otherwise a paid
        // order starts, and that includes the case where the course has not loaded. Without login
        // nothing happens.
        buy_button.setOnClickListener {
            RXAnalyties.onEvent(context as Activity, it, "ADD_ORDER")
            if (UserManager.isLogin(context)) {
                if (course != null && !course!!.isShowBuy) {
                    addFreeGoods()
                } else {
                    Payment.courseOrder(this, UserManager.getLoginName(context), courseId)
                }
            }
        }

        // A package-type course plays from the cover only when it has a preview and is not bought.
        // Other courses play a free preview when not bought, or resume the bought course from its
        // stored record.
        cover_layout.setOnClickListener {
            if ("package" == course?.type) {
                if (!course!!.preview.isNullOrEmpty() && !course!!.isBuy) {

                } else {
                    return@setOnClickListener
                }
            }

            if (null != course && !course!!.isBuy) {
                playFreeVideo()
            } else {
                course?.id?.let { id -> playVideo(id) }
            }
        }

        // A replay of an unbought course restarts the free list at its first entry. A bought
        // course sets the -2 sentinel so getVideo starts from the first section instead of the
        // stored record.
        replay_btn.setOnClickListener {
            if (null != course)
                if (!course!!.isBuy) {
                    freeIndex = -1
                    playFreeVideo()
                } else {
                    videoIndex = -2
                    course!!.id?.let { id -> playVideo(id) }
                }
        }
    }

    /**
     * On success the course info is requested again, so the bought state and the screen refresh.
     */
    private fun addFreeGoods() {
        ApiCourse.addFreeGoods(UserManager.getLoginName(context), UserManager.getUserId(context), courseId, object : Network.OnResponseStringListener {
            override fun onSuccess(content: String) {
                ToastUtils.showToast(context, content)
                getCourseInfo()
            }

            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(context, "$status $message")
            }

            override fun onError(message: String) {
                ToastUtils.showToast(context, message)
            }
        })
    }

    /**
     * Sends the position for the video at videoIndex. Callers must keep that index in range, which
     * saveRecord does by returning early below zero. Every server answer is passed to
     * onSaveProgressListener, if one is set.
     */
    private fun saveProgress(playPosition: Int) {
        videos?.apply {
            get(videoIndex)?.apply {
                // The section id is sent, or the chapter id when the section id is blank.
                sectionId.let {
                    if (it.isBlank()) chapterId else it
                }.apply {
                    val sentStartTime = starttime
                    ApiCourse.saveProgress(UserManager.getLoginName(context),
                            this@TaoCourseInfoActivity.courseId, this, packageId, playPosition, dateFormat.format(starttime ?: Date()), object : Network.OnResponseBaseListener {
                        override fun onSuccess() {
                            Log.d("saveProgress", "onSuccess")
                            onSaveProgressListener?.onSaveSuccess()
                            // starttime is cleared only after a successful save, and only if no
                            // new watch began meanwhile. After a failure the original start time is
                            // sent again on retry.
                            if (starttime === sentStartTime) starttime = null
                        }

                        override fun onFailure(status: Int, message: String) {
                            Log.d("saveProgress", "onFailure $status $message")
                            onSaveProgressListener?.onSaveFail()
                        }

                        override fun onError(message: String) {
                            Log.d("saveProgress", "onError $message")
                            onSaveProgressListener?.onSaveFail()
                        }
                    })
                }
            }
        }

    }

    private fun hideOverlayout() {
        cover_layout.visibility = View.GONE
        tip_layout.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()

        MobclickAgent.onPageStart("淘课详情")
        RXAnalyties.onResume(this, "淘课详情")
        video_view.onResume()

        // Returning from the quiz page lets question time points be checked again.
        lessonTest = false

        // Starts a new watch period only when none is pending. A failed save keeps the old start
        // so it is sent again.
        if (null == starttime) {
            starttime = Calendar.getInstance().time
        }

        // The position stored by onPause. The unconditional face prompt uses it once play has
        // begun and the resume is not exempted by hasChecked.
        val progress = PreferenceUtils(this@TaoCourseInfoActivity).playProgress
        if (playing && !hasChecked) {
            checkingFace(progress)
        }

        if (hasChecked) {
            hasChecked = false
        }
    }

    override fun onPause() {
        // While the next-video countdown shows, videoIndex already points at the next section but
        // playProcess belongs to the one just finished, so no save is made.
        if (next_pb.visibility != View.VISIBLE) {
            saveRecord(videoDuration, playProcess)
        }
        super.onPause()
        MobclickAgent.onPageEnd("淘课详情")
        RXAnalyties.onPuase(this, "淘课详情")
        // The page always pauses in portrait, and the position is stored for the face prompt on
        // resume.
        switchScreen(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        video_view.onPause()
        PreferenceUtils(this).savePlayProgress(playProcess)
    }

    override fun onDestroy() {
        super.onDestroy()
        video_view.onDestroy()
        // The stored position is reset to 0 so a later page does not prompt at a stale position.
        PreferenceUtils(this@TaoCourseInfoActivity).savePlayProgress(0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode, data=$data")

        when (requestCode) {
            // Only result 0xb0 on request 10000 pauses the player and requests the course info
            // again.
            10000 -> if (resultCode == 0xb0) {
                video_view.onPause()
                getCourseInfo()
            }

            FaceLinvenessConfig.FACE_LIVENESS_REQUEST_CODE -> {
                Log.d(TAG, "onActivityResult: face result")
                // Result code FACE_OVER_TIMES restarts the current section from position 0. Any
                // other code is treated as a verification outcome, with RESULT_OK meaning authorized.
                if (resultCode == BdFaceLivenessActivity.FACE_OVER_TIMES) {
                    clearProcessPlayAgain()
                } else {
                    val authorized: Boolean = resultCode == Activity.RESULT_OK
                    Log.d(TAG, "onActivityResult: authorized = $authorized")
                    // While a check is still failing, progress ticks stop looking for new face
                    // positions.
                    checkingFace = !authorized
                    faceVerifyPositionInfo?.apply {
                        if (authorized) {
                            Log.d(TAG, "onActivityResult: ready")
                            // A verified position is removed, so the same second never asks again.
                            // Play resumes only when no tip overlay covers the player.
                            positionList.remove(currentCheckingPosition)
                            if (tip_layout.visibility == View.GONE) {
                                video_view.goOnPlay()
                            }
                        } else {
                            Log.d(TAG, "onActivityResult: reopen face")
                            // A failed check asks again at the same position, with the retry
                            // wording.
                            checkingFace(currentCheckingPosition, true)
                        }
                    }
                    Log.d(TAG, "onActivityResult: face result done")
                }
            }
        }
    }

    /**
     * With no progress recorded the page closes at once. Otherwise a blocking dialog waits, and
     * the page closes only when the save listener reports success. A failure offers a resubmit,
     * and the resubmit reuses this same listener.
     */
    private fun onFinishSubmit() {
        if (playProcess != 0) {
            showSaveProgressDialog()
            onSaveProgressListener = object : OnSaveProgressListener {
                override fun onSaveSuccess() {
                    saveProgressDialog?.dismiss()
                    onSaveProgressListener = null
                    super@TaoCourseInfoActivity.onBackPressed()
                }

                override fun onSaveFail() {
                    saveProgressDialog?.dismiss()
                    showSaveFailDialog()
                    Toast.makeText(this@TaoCourseInfoActivity, "进度提交失败", Toast.LENGTH_SHORT).show()
                }

            }
            // If videoIndex has moved past the section still marked current, as happens while the
            // next-video countdown runs, it steps back one. The record then goes to the section
            // actually watched.
            if (null != videos && videoIndex >= 0) {
                if (videos!![videoIndex].sectionId != currentSectionId){
                    videoIndex--
                }
            }
            // This call ends in the listener above, either at once when there is nothing to save
            // or after the server answers.
            saveRecord(videoDuration, playProcess)

        } else {
            super.onBackPressed()
        }

    }

    /**
     * Back in landscape returns to portrait and consumes the key. On a chapter-type course, back
     * saves progress before leaving. All other cases fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            if (!portrait || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                switchScreen(SCREEN_ORIENTATION_PORTRAIT)
                return true
            } else if (isPageAdapterInit()) {
                if (pageAdapter.fragments.size > 1) {
                    if (pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                        onFinishSubmit()
                        return true
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Landscape hides the system bars and every toolbar item. Portrait restores them and, after 2
     * seconds, releases the orientation lock through screenHandler. The pending release is removed
     * first so repeated switches keep only one.
     */
    private fun switchScreen(orientation: Int) {
        requestedOrientation = orientation
        if (orientation == SCREEN_ORIENTATION_LANDSCAPE) {
            hideBar(window)
            setLandscapeView()
            currentMenu?.apply {
                for (i in 0 until this.size())
                    this.getItem(i).isVisible = false
            }
        } else {
            currentMenu?.apply {
                for (i in 0 until this.size())
                    this.getItem(i).isVisible = true
            }
            showBar(window)
            setPortraitView()
            screenHandler.removeMessages(0)
            screenHandler.sendEmptyMessageDelayed(0, 2000)
        }
    }


    /**
     * The video area gets the full display width and a 16:9 height; for example, 1080 px wide
     * gives 1080 * 9 / 16 = 607 px tall. The bottom bar stays hidden while the expiry banner is
     * shown.
     */
    private fun setPortraitView() {
        portrait = true
        container.visibility = View.VISIBLE
        bootom_layout.visibility = View.VISIBLE
        if (expiried_ll.visibility == View.VISIBLE) {
            bootom_layout.visibility = View.GONE
        }
        video_layout.layoutParams.apply {
            this as AppBarLayout.LayoutParams
            width = this@TaoCourseInfoActivity.display().widthPixels
            height = width * 9 / 16
            Log.i("====", height.toString() + " " + width.toString())
            // These flags let the video area scroll away and collapse under the tabs as the
            // content scrolls.
            scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED

            video_layout.layoutParams = this
        }
    }

    /**
     * Fills the whole display. Without the scroll flag, the video no longer scrolls out of view.
     */
    private fun setLandscapeView() {
        portrait = false
        container.visibility = View.GONE
        bootom_layout.visibility = View.GONE
        video_layout.layoutParams.apply {
            this as AppBarLayout.LayoutParams
            width = this@TaoCourseInfoActivity.display().widthPixels
            height = this@TaoCourseInfoActivity.display().heightPixels
            scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
            video_layout.layoutParams = this
        }
    }

    /**
     * Mirrors switchScreen's layout and bar handling when the system reports a rotation, for
     * example once the lock has been released.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.i("==========", newConfig.orientation.toString())
        when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                showBar(window)
                setPortraitView()
            }

            Configuration.ORIENTATION_LANDSCAPE -> {
                hideBar(window)
                setLandscapeView()
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    private fun showSequentialStudyDialog() {
        AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.tips)
                .setMessage(R.string.please_study_sequentially)
                .setNegativeButton(R.string.got_it) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    /**
     * Returns the first entry matching both ids, or -1 when there is none or the lists are not
     * built.
     */
    private fun findVideoIndex(chapterId: String, sectionId: String): Int {
        var result = -1
        videos?.let {
            for (i in 0 until it.size) {
                val video = it[i]
                if (video.chapterId == chapterId && video.sectionId == sectionId) {
                    result = i
                    break
                }
            }
        }

        return result
    }

    /**
     * Unbought courses play only free sections, and other taps get the join prompt. On a bought
     * course, a section after the first plays only when the section before it in the flattened
     * list has the finished status; otherwise the sequential-study dialog shows. A finished
     * section starts at 0, and any other starts at its studyTime.
     */
    override fun onListFragmentInteraction(chapter: ChapterModel, section: SectionModel, position: Int) {
        var previousVideo: Video
        val course = this@TaoCourseInfoActivity.course ?: return

        if (!course.isBuy) {
            if (section.isFreePlay) {
                this@TaoCourseInfoActivity.playFreeVideo(chapter.id, section.id)
                app_bar.setExpanded(true)
            } else {
                unBuyPlayTips()
            }
        } else {
            currentChapter = chapter
            currentSection = section
            val url: String = section.video ?: ""

            // firstPlay is set here, so playVideo is told not to set it again.
            video_view.firstPlay(section.studyStatus != "已学完")

            val position = if (section.studyStatus == "已学完") 0.0 else section.studyTime
            rebuildVideoData()
            val newIndex = this@TaoCourseInfoActivity.findVideoIndex(chapter.id, section.id)
            // A tap on the first section (index 0) skips the order check. An index of -1 also
            // lands in the else branch. When the previous entry has no section model, the tap does
            // nothing.
            if (newIndex > 0) {
                if (null != videos?.get(newIndex - 1)?.rawSection) {
                    previousVideo = videos?.get(newIndex - 1)!!
                    if (previousVideo.rawSection!!.studyStatus == "已学完") {

                        // The section being left is saved before the tapped one replaces it.
                        saveRecord(videoDuration, playProcess)
                        this@TaoCourseInfoActivity.playVideo(course.id!!, chapter.id, section.id, url, position, false)
                        app_bar.setExpanded(true)
                        if (FaceAuthorizeActivity.is_authorized) {
                            FaceAuthorizeActivity.is_authorized = false
                        }
                    } else {
                        this@TaoCourseInfoActivity.showSequentialStudyDialog()
                    }
                }
            } else {
                saveRecord(videoDuration, playProcess)
                this@TaoCourseInfoActivity.playVideo(course.id!!, chapter.id, section.id, url, position, false)
                app_bar.setExpanded(true)
                if (FaceAuthorizeActivity.is_authorized) {
                    FaceAuthorizeActivity.is_authorized = false
                }
            }
        }
    }

    private fun saveRecord(videoDuration: Int, playProcess: Int) {
        // Nothing is saved before one second of play, nor before a video of the course as last
        // loaded is chosen (videoIndex is -1 after each load). Courses that are not bought never
        // save progress, locally or remotely.
        // With nothing to save, a waiting listener goes on at once.
        if (playProcess < 1 || videoIndex < 0) {
            onSaveProgressListener?.onSaveSuccess()
            return
        }
        course?.let {
            if (!it.isBuy) {
                onSaveProgressListener?.onSaveSuccess()
                return
            }
            saveProgress(playProcess)

            if (courseRecord == null) {
                courseRecord = CourseRecord()
            }

            videos?.let { videos ->
                if (videos.size <= 0) return
                val video = videos[videoIndex]
                courseRecord?.apply {
                    courseId = it.id
                    courseName = it.name
                    courseLogo = it.imageUrl
                    this.packageId =  this@TaoCourseInfoActivity.packageId
                    chapterId = video.chapterId
                    sectionId = video.sectionId
                    courseLength = TimeUtils.getShortTimeStr(videoDuration.toLong() * 1000)
                    playPosition = playProcess.toFloat()
                    // Adding 5 seconds lets the last few seconds count as done. For example, 295
                    // of 300 gives rint(300 / 300 * 100) = 100, so the record is stored as 100%
                    // with playPosition reset to 0. A duration of 0 divides to infinity, and toInt
                    // then clamps it, so the result also lands on 100.
                    var percent = Math.rint(((playProcess + 5f) / videoDuration * 100).toDouble()).toInt()

                    if (percent >= 100) {
                        playPosition = 0f
                        percent = 100
                    }
                    if (percent < 0) {
                        percent = 0
                    }
                    // A record that already reads 100% keeps it. This works only when the reused
                    // courseRecord came from the database or an earlier save.
                    if ("100%" == playProgress) {
                        playProgress = "100%"
                    } else {
                        playProgress = "$percent%"
                    }
                    create_time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

                    // Each save writes the record to the local database after the server request
                    // is sent. It does not wait for that request to answer.
                    RxDbHelp.getHelper(context).save(this)
                }
            }
        }
    }


    /**
     * Blank ids take the next free entry in order; given ids look up that section. Every non-Video
     * result is an Int code, and each code gets its own tip.
     */
    internal fun playFreeVideo(chapterId: String = "", sectionId: String = "") {

        val video = getFreeVideo(chapterId, sectionId)

        if (video is Video) {
            hideOverlayout()
            if (null != course && !course!!.isBuy && !video.isFreePlay) {
                unBuyPlayTips()
            } else {
                // Highlights the section in the chapter list. Free entries play their stored url
                // from 0 directly, without the section-info request that bought videos use.
                if (pageAdapter.fragments.size > 1) {

                    if (pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                        (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(video.chapterId, video.sectionId)
                    }
                }
                video_view.playCourseVideo(video.url, 0)
            }
        } else {
            if (video == FREE_VIDEO_URL_NULL) {
                showTip("视频异常,无法播放")
            } else if (video == NO_PREVIEW_AND_FREE_VIDEO) {
                showTip("暂无可试看视频,您可以购买课程后学习")
            } else if (video == FREE_VIDEO_ALL_PLAYED) {
                // Once every free entry has played, the overlay offers a replay. The replay button
                // restarts freeIndex at -1.
                cover_layout.visibility = View.GONE
                tip_layout.visibility = View.VISIBLE
                tip_text.text = "购买后可观看完整视频"
                replay_btn.visibility = View.VISIBLE
                next_pb.visibility = View.GONE

            }
        }
    }


    /**
     * The join action follows the same rule as the buy button: a free add when isShowBuy is false,
     * otherwise a paid order. Nothing happens without login.
     */
    private fun unBuyPlayTips() {
        AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("将课程加入学习后观看视频")
                .setPositiveButton("加入学习") { dialog, _ ->
                    if (UserManager.isLogin(context)) {
                        if (course != null && !course!!.isShowBuy) {
                            addFreeGoods()
                        } else {
                            Payment.courseOrder(this@TaoCourseInfoActivity, UserManager.getLoginName(context), courseId)
                        }
                    }
                    dialog.dismiss()
                }
                .setNegativeButton("取消", UnBuyPlayTipsDismissListener)
                .show()
    }

    /**
     * The cover is shown behind the tip. The replay button appears only when asked for, and the
     * countdown is hidden.
     */
    private fun showTip(text: String, showReplay: Boolean = false) {
        tip_layout.visibility = View.VISIBLE
        tip_text.text = text
        replay_btn.visibility = if (showReplay) View.VISIBLE else View.GONE
        next_pb.visibility = View.GONE
        cover_layout.visibility = View.VISIBLE
    }

    private fun rebuildVideoData() {
        // Both lists are built from the course on each load; later calls reuse them as they are.
        if (freeVideos == null || videos == null) {
            freeVideos = mutableListOf()
            videos = mutableListOf()
            course?.apply {
                // A non-blank preview goes first in freeVideos, with blank chapter and section
                // ids, and is never added to videos.
                preview.run {
                    if (null != this && this.isNotBlank()) {
                        freeVideos?.add(Video(this@apply.id!!, "", "", this, 0f, true))
                    }
                }
                // Sections are flattened in chapter order, and each starts at its studyTime. For
                // example, a preview plus chapters [1.1, 1.2] and [2.1], with 1.2 free, gives
                // freeVideos [preview, 1.2] and videos [1.1, 1.2, 2.1].
                chapters?.apply {
                    if (null != this && this.isNotEmpty())
                        for (chapter: ChapterModel in this) {
                            for (section: SectionModel in chapter.sections) {
                                val video = Video(id ?: "", chapter.id ?: "", section.id ?: "",
                                        section.video ?: "", section.studyTime.toFloat(), section.isFreePlay, section)
                                if (section.isFreePlay) {
                                    freeVideos?.add(video)
                                }
                                videos?.add(video)
                            }
                        }
                }
            }
        }
    }

    /**
     * Sequential mode advances freeIndex. For example, with two free entries, calls read index 0,
     * then 1, and the third call returns FREE_VIDEO_ALL_PLAYED. A lookup sets freeIndex to the
     * match, so the next sequential call continues after it.
     */
    private fun getFreeVideo(chapterId: String = "", sectionId: String = ""): Any {
        rebuildVideoData()
        var result: Any = 0
        freeVideos?.let {
            if (it.size == 0) {
                result = NO_PREVIEW_AND_FREE_VIDEO
            } else {

                if (chapterId.isBlank() || sectionId.isBlank()) {
                    freeIndex += 1
                    if (freeIndex >= it.size) {
                        result = FREE_VIDEO_ALL_PLAYED
                    } else {
                        val video = it[freeIndex]
                        if (video.url.isEmpty()) {
                            result = FREE_VIDEO_URL_NULL
                        } else {
                            result = video
                        }

                    }
                } else {
                    for (i in 0 until it.size) {
                        val video = it[i]
                        if (video.chapterId == chapterId && video.sectionId == sectionId) {
                            result = video
                            freeIndex = i
                            if (video.url.isEmpty()) {
                                result = FREE_VIDEO_URL_NULL
                            }
                            break
                        }
                    }
                }
            }
        }

        return result
    }


    /**
     * Not-bought courses only get the join prompt. Otherwise getVideo returns either a Video or a
     * message String, and the message is shown as a tip. A found video becomes current, is marked
     * in-progress in the chapter list unless already finished, and is sent to playWithRealUrl.
     */
    private fun playVideo(courseId: String, chapterId: String = "", sectionId: String = "", url: String = "", position: Double = 0.0, checkFirstPlayStatus: Boolean = true) {
        if (null != course && !course!!.isBuy) {
            unBuyPlayTips()
        } else {
            val video = getVideo(courseId, chapterId, sectionId, url, position)
            val video_progress: Int
            if (video is String) {
                showTip(video)
            } else if (video is Video) {
                playingVideo = video
                hideOverlayout()
                currentChapterId = video.chapterId
                currentSectionId = video.sectionId
                if (null != video.rawSection) {
                    currentSection = video.rawSection
                }
                if (pageAdapter.fragments.size > 1) {
                    if (pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                        (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(video.chapterId, video.sectionId)
                        if (currentSection?.studyStatus != "已学完") {
                            (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateStudyStatus(video.chapterId, video.sectionId, "学习中")
                        }
                    }
                }

                // False when the caller has already set firstPlay for this section.
                if (checkFirstPlayStatus) {
                    video_view.firstPlay(video.rawSection?.studyStatus != "已学完")
                }
                // Finished sections replay from 0; others start at the position getVideo chose,
                // already raised to any stored one.
                video_progress = if (video.rawSection?.studyStatus == "已学完") 0 else video.position.toInt()
                video.rawSection?.let {
                    currentSectionName = it.name
                }
                // Each newly chosen section starts a new watch period for the progress save.
                starttime = Calendar.getInstance().time
                playWithRealUrl(courseId, video.sectionId, video_progress)
            }
        }
    }

    /**
     * getNextVideo has already advanced videoIndex, or returns the end message when no section is
     * left. During the 3-second countdown, the current ids still name the finished section. The
     * new ids, the list highlight and the real-URL request wait for the countdown listener to
     * report progress 1.
     */
    internal fun playNextVideo() {
        val video = getNextVideo()

        if (video is String) {
            cover_layout.visibility = View.GONE
            tip_layout.visibility = View.VISIBLE
            tip_text.text = video
            replay_btn.visibility = View.VISIBLE
            next_pb.visibility = View.GONE
        } else if (video is Video) {
            playingVideo = video
            cover_layout.visibility = View.GONE
            tip_layout.visibility = View.VISIBLE
            tip_text.text = "即将播放下一章节"
            replay_btn.visibility = View.GONE
            next_pb.visibility = View.VISIBLE
            next_pb.setProgressLineWidth(20)
            next_pb.setTimeMillis(3000L)
            next_pb.setProgress(100)
            next_pb.start()

            next_pb.setCountdownProgressListener(0) { _, progress ->
                if (progress == 1) {
                    hideOverlayout()
                    currentChapterId = video.chapterId
                    currentSectionId = video.sectionId
                    if (null != video.rawSection) {
                        currentSection = video.rawSection
                    }
                    if (pageAdapter.fragments.size > 1) {
                        if (pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                            (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(video.chapterId, video.sectionId)
                            if (currentSection?.studyStatus != "已学完") {
                                (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateStudyStatus(video.chapterId, video.sectionId, "学习中")
                            }
                        }
                    }
                    video_view.firstPlay(video.rawSection?.studyStatus != "已学完")
                    val video_progress = if (video.rawSection?.studyStatus == "已学完") 0 else video.position.toInt()
                    video.rawSection?.let {
                        currentSectionName = it.name
                    }
                    playWithRealUrl(courseId, video.sectionId, video_progress)
                    // starttime is set after the request is sent, so the study-time gate counts
                    // from the countdown's end.
                    starttime = Date()
                }
            }
        }
    }


    /**
     * Returns a Video, or a String message when the course has no sections. With blank ids it
     * resumes from the course-level record. With given ids it builds a fresh Video for that
     * section, starting from the larger of the stored and requested positions.
     */
    private fun getVideo(courseId: String, chapterId: String, sectionId: String, url: String, position: Double): Any {

        lateinit var result: Any
        rebuildVideoData()
        if (videos!!.isNotEmpty()) {
            if (chapterId.isBlank() || sectionId.isBlank()) {
                courseRecord = getRecord(courseId)
                // The stored record is used only when it exists and the index is not the -2 replay
                // sentinel. A record of a section no longer in the course starts from the first
                // video.
                if (courseRecord != null && videoIndex != -2) {
                    // Starts from the first section unless the record names a section still
                    // present.
                    videoIndex = 0
                    result = videos!![videoIndex]

                    for (i in 0 until videos!!.size) {
                        val video = videos!![i]
                        if (video.chapterId == courseRecord!!.chapterId && video.sectionId == courseRecord!!.sectionId) {
                            videoIndex = i
                            // playProcess takes the stored position, so a save made before the
                            // first tick keeps it.
                            video.position = max(courseRecord!!.playPosition, video.position)
                            playProcess = courseRecord!!.playPosition.toInt()
                            result = video
                            break
                        }
                    }

                } else {
                    videoIndex = 0
                    result = videos!![videoIndex]
                }
            } else {
                // videoIndex follows the requested section. If no entry matches, the index keeps
                // its earlier value.
                courseRecord = getRecord(courseId, chapterId, sectionId)
                for (i in 0 until videos!!.size) {
                    val video = videos!![i]
                    if (video.chapterId == chapterId && video.sectionId == sectionId) {
                        videoIndex = i
                        break
                    }
                }

                if (courseRecord == null) {
                    result = Video(courseId, chapterId, sectionId, url, position.toFloat(), false, videos!![videoIndex].rawSection)
                } else {
                    playProcess = courseRecord!!.playPosition.toInt()
                    result = Video(courseId, chapterId, sectionId, url, max(courseRecord!!.playPosition, position.toFloat()), false, videos!![videoIndex].rawSection)
                }
            }
        } else {
            result = "课程即将更新"
        }

        return result
    }


    /**
     * Moves videoIndex forward by one. At the last section the index stays put and the end message
     * is returned; for example, with 4 sections and index 3, 3 < 3 is false. The chapter list is
     * highlighted before play, and a stored position of the new section raises its start.
     */
    private fun getNextVideo(): Any {
        val result: Any
        if (videoIndex < videos!!.size - 1) {
            videoIndex += 1
            val video = videos!![videoIndex]

            if (pageAdapter.fragments.size > 1) {
                if (pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                    (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(video.chapterId, video.sectionId)
                }
            }

            var courseRecord = getRecord(courseId, video.chapterId, video.sectionId)

            if (courseRecord != null) {
                video.position = max(courseRecord!!.playPosition, video.position)
            }
            this.courseRecord = courseRecord
            result = video
        } else {
            result = "意犹未尽,再看一遍!"
        }
        return result
    }

    /**
     * A blank course id gives null. Blank chapter or section ids read the course-level record, and
     * otherwise the record for that one section is read. Both lookups are scoped by packageId.
     */
    private fun getRecord(courseId: String, chapterId: String = "", sectionId: String = ""): CourseRecord? {

        return if (courseId.isBlank()) {
            null
        } else {

            val dbHelper = RxDbHelp.getHelper(context)
            if (chapterId.isBlank() || sectionId.isBlank()) {
                dbHelper.getRecordById(courseId, packageId)
            } else {
                dbHelper.getCourseRecordByCourseIdChapterIdSectionId(courseId, chapterId, sectionId,packageId)
            }
        }
    }

    /**
     * A successful answer replaces the face-check positions and resets every quiz point to
     * unanswered before play starts. A missing model or a blank address shows the video error tip
     * instead.
     */
    private fun playWithRealUrl(courseId: String, sectionId: String, position: Int) {
        UserManager.getUserId(context)
        ApiCourse.sectionInfo(courseId, sectionId, object : Network.OnResponseModelListener<SectionInfoModel> {
            override fun onSuccess(content: SectionInfoModel?) {
                if (content == null) {
                    showTip("视频异常,无法播放")
                } else {
                    faceVerifyPositionInfo = FaceVerifyPositionInfo(content.timeList.toMutableList())
                    questionTimePoints.clear()
                    content.questionTimeList.forEach {
                        questionTimePoints[it] = false
                    }
                    Log.d("questionTimePoints",questionTimePoints.size.toString())
                    val videoUrl = content.videoUrl
                    if (videoUrl.isBlank()) {
                        showTip("视频异常,无法播放")
                    } else {
                        // Study time for this stretch counts from the starting position.
                        beginPlayProgress = position
                        video_view.playCourseVideo(videoUrl, position)
                    }
                }
            }

            override fun onFailure(status: Int, message: String) {
                Toast.makeText(this@TaoCourseInfoActivity, "$message($status)", Toast.LENGTH_SHORT).show()
                showTip("视频异常,无法播放\n$message($status)")
            }

            override fun onError(message: String) {
                Toast.makeText(this@TaoCourseInfoActivity, message, Toast.LENGTH_SHORT).show()
                showTip("视频异常,无法播放\n$message")
            }
        })
    }

    /**
     * The button is not clickable while the request is pending, and every callback makes it
     * clickable again.
     */
    private fun commitComment(courseId: String, comment_string: String, login_name: String, nick_name: String) {
        comment_btn.isClickable = false
        ApiComment.add(login_name, nick_name, courseId, "course", comment_string, object : Network.OnResponseBaseListener {
            override fun onSuccess() {
                comment_btn.isClickable = true
                ToastUtils.showToast(context, "评论成功")
                // Clearing focus closes the box through the focus listener. The description page,
                // always the first tab, reloads its comments.
                comment_text.clearFocus()
                comment_text.setText("") //清空评论栏
                val fragment = pageAdapter.fragments[0] as TaoCourseDescFragment
                fragment.refreshComments()
            }

            override fun onFailure(status: Int, message: String) {
                comment_btn.isClickable = true
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                comment_btn.isClickable = true
                ToastUtils.showToast(context, message)
            }
        })
    }

    /**
     * With no focused view the !! throws, the catch absorbs it, and the keyboard stays as it is.
     */
    private fun hideSoftInput() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(this@TaoCourseInfoActivity.currentFocus!!.windowToken, 0)
        } catch (e: Exception) {
        }
    }

    private fun showSoftInput() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (e: Exception) {
        }
    }

    /**
     * Success and the status-2 failure are handled by TaoCourseInfoGetCourseInfoListener. Other
     * failures show the error page. A network error shows the no-network page, whose retry sends
     * this request again.
     */
    private fun getCourseInfo() {
        val login_name = UserManager.getLoginName(this)
        ApiCourse.info(login_name, courseId, packageId, from, object : Network.OnResponseModelListener<CourseModel> {
            override fun onSuccess(content: CourseModel?) {
                TaoCourseInfoGetCourseInfoListener(this@TaoCourseInfoActivity).onSuccess(content)
            }

            override fun onFailure(status: Int, message: String) {
                Toast.makeText(applicationContext, "$message($status)", Toast.LENGTH_SHORT).show()
                // Status 2: the course expired, shown by its banner.
                if (status == 2) return TaoCourseInfoGetCourseInfoListener(this@TaoCourseInfoActivity).onFailure(status, message)
                root.showLoadError()
            }

            override fun onError(message: String) {
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                root.showLoadNoNet {
                    getCourseInfo()
                }
            }
        })
    }

    /**
     * Rebuilds the page from the loaded course. The status bar takes the color of pixel (1,1) of
     * the cover. The favorite state is copied into the menu. A new adapter with its tabs opens on
     * the second page for bought courses.
     */
    internal fun updateView() {
        course?.apply {
            BaseImage.showImage(cover, course?.imageUrl, R.drawable.default_null, object : BaseImage.Listener {
                override fun success(bitmap: Bitmap?) {
                    bitmap?.run {
                        StatusBarCompat.setStatusBarColor((context as Activity), this.getPixel(1, 1))
                    }
                }
            })
            cover_layout.visibility = View.VISIBLE
            // Both indexes reset on every course load so playback starts from the beginning of
            // each list, and the lists are built again from the course just loaded.
            freeIndex = -1
            videoIndex = -1
            videos = null
            rebuildVideoData()
            this@TaoCourseInfoActivity.isFavor = this.isFavor
            // Invalidating the menu makes onPrepareOptionsMenu pick the icon that matches isFavor.
            invalidateOptionsMenu()
            buy_button.visibility = if (this.isBuy) View.GONE else View.VISIBLE
            var defPage = if (this.isBuy) 1 else 0
            pageAdapter = PageAdapter()
            pager.adapter = pageAdapter
            pager.setCurrentItem(defPage)

            TabLayoutMediator(tab_layout, pager, object : TabLayoutMediator.TabConfigurationStrategy {
                override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                    tab.text = pageAdapter.titles[position]
                }
            }).attach()
            tab_layout.addOnTabSelectedListener(UpdateViewTabListener(this, this@TaoCourseInfoActivity))

            // The "s_c_c" type has a single description page, so its tab bar is hidden.
            if ("s_c_c" == this.type) {
                tab_layout.visibility = View.GONE
            } else {
                tab_layout.visibility = View.VISIBLE
                if ("package" == this.type) {
                    if (this.preview != null || this.isBuy) {
                        play_iv.visibility = View.GONE
                    }
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    toolbar_title.visibility = View.VISIBLE
                }
            }
            setPortraitView()
            // Player callbacks (progress, finish, errors) reach this page only from this point on.
            video_view.setVideoPlayCallback(this@TaoCourseInfoActivity)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        // Kept so switchScreen can hide and show the items.
        currentMenu = menu
        if (isFavor) {
            menu?.findItem(R.id.favar)?.apply {
                this.setIcon(R.drawable.favared_icon)
            }
        } else {
            menu?.findItem(R.id.favar)?.apply {
                this.setIcon(R.drawable.favar_icon)
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only the favorite item is handled, and only with a loaded course and a logged-in user.
     * isFavor flips only after the server confirms, and the icon is refreshed then.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        course?.let { course ->
            item?.run {
                if (this.itemId == R.id.favar) {

                    if (UserManager.isLogin(context)) {
                        if (isFavor) {
                            ApiApp.removeFavor(UserManager.getLoginName(context), course.id, "course", object : Network.OnResponseBaseListener {
                                override fun onSuccess() {
                                    ToastUtils.showToast(context, "取消收藏")
                                    isFavor = false
                                    invalidateOptionsMenu()
                                }

                                override fun onFailure(status: Int, message: String) {
                                    ToastUtils.showToast(context, message)
                                }

                                override fun onError(message: String) {
                                    ToastUtils.showToast(context, message)
                                }
                            })
                        } else {
                            RXAnalyties.onEvent(context as Activity, this.actionView, "FAVOR")
                            ApiApp.addFavor(UserManager.getLoginName(context), course.id, "course", object : Network.OnResponseBaseListener {
                                override fun onSuccess() {
                                    ToastUtils.showToast(context, "收藏成功")
                                    isFavor = true
                                    invalidateOptionsMenu()
                                }

                                override fun onFailure(status: Int, message: String) {
                                    ToastUtils.showToast(context, message)
                                }

                                override fun onError(message: String) {
                                    ToastUtils.showToast(context, message)
                                }
                            })
                        }
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Both player errors show a tip over the cover, with no replay button.
     */
    override fun onFileNotFound() {
        showTip("大概是视频在火星吧,请联系客服咨询一下.")
    }

    override fun onNetDisconnect() {
        showTip("呀!网络好像有问题,播放不了,要不稍后试试?")
    }

    /**
     * Any earlier progress dialog is closed first, so only one is shown. It cannot be cancelled;
     * it stays until the save listener dismisses it.
     */
    private fun showSaveProgressDialog() {
        val progress = ProgressBar(context)
        val layout = RelativeLayout(context)
        layout.addView(progress)
        layout.setPadding(0, 100, 0, 120)
        layout.gravity = Gravity.CENTER
        saveProgressDialog?.dismiss()
        saveProgressDialog = AlertDialog.Builder(context)
                .setTitle("正在提交学习进度")
                .setView(layout)
                .setCancelable(false)
                .create().apply {
                    show()
                }
    }

    /**
     * Resubmitting shows the progress dialog again and repeats saveRecord. The save listener still
     * set from before then decides what follows, leaving the page or going to the next video.
     */
    internal fun showSaveFailDialog() {
        saveFailDialog?.dismiss()
        saveFailDialog = AlertDialog.Builder(this)
                .setTitle(R.string.tips)
                .setMessage(R.string.process_submit_fail)
                .setCancelable(false)
                .setPositiveButton(R.string.resubmit) { dialog, _ ->
                    dialog.dismiss()
                    course?.apply {
                        showSaveProgressDialog()
                        saveRecord(videoDuration, playProcess)
                    }
                }
                .show()
    }

    override fun onPlayFinish() {
        course?.let {
            showSaveProgressDialog()
            // The next video (or the next free one) comes only from onSaveSuccess, so it waits
            // for the server save, and the finished section is marked done.
            onSaveProgressListener = OnPlayFinishSaveProgressListener(it, this)
            FaceAuthorizeActivity.is_authorized = false
            saveRecord(videoDuration, playProcess)
        }
        // The next video's study time counts from zero.
        beginPlayProgress = 0
    }

    override fun onSwitchPageType() {
        switchScreen(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    }

    /**
     * Releases the portrait lock so the player can rotate. Setting playing enables the face prompt
     * in onResume.
     */
    override fun onPlayBegin() {
        requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
        FaceAuthorizeActivity.is_authorized = false
        playing = true
    }


    /**
     * True while a face check is open or has failed. While set, onProgress looks for no new face
     * positions.
     */
    internal var checkingFace: Boolean = false

    /**
     * Each tick stores the position and duration, then runs the face, quiz and study-time checks,
     * each unless its own flag blocks it.
     */
    override fun onProgress(duration: Int, progress: Int) {
        playProcess = progress
        videoDuration = duration
        if (!checkingFace) {
            checkingFace(progress, false)
        }
        if(!lessonTest) {
            checkQuestionsTimePoint(progress)
        }
        if (!limitPlay) {
            checkSubmitStudyStatus(progress)
        }
    }

    /**
     * Only bought courses report study time, and the report is for the current section.
     */
    private fun requestSubmitStudyStatus(){
        course?.apply {
            if(this.isBuy){
                ApiCourse.submitPlayStatus(currentSectionId, this@TaoCourseInfoActivity.packageId, submitStudyTime,
                        RequestSubmitStudyStatusListener(this@TaoCourseInfoActivity))
            }
        }
    }

    /**
     * Reports start only 30 seconds of wall time after starttime, and then whenever the played
     * span changes to a nonzero multiple of 30. For example, beginning at 120, a tick at 150 gives
     * 30 and reports, while 165 gives 45 and does not.
     */
    private fun checkSubmitStudyStatus(progress: Int) {
        starttime?.run {
            val calendar = Calendar.getInstance()
            if (calendar.timeInMillis - starttime!!.time >= 30 * 1000) {
                val calTime = progress - beginPlayProgress
                if (submitStudyTime != calTime) {
                    submitStudyTime = calTime
                    if (calTime % 30 == 0 && progress != 0) {
                        Log.d("checkSubmitStudyStatus", calTime.toString())
                        requestSubmitStudyStatus()
                    }
                }
            }
        }
    }

    /**
     * A one-argument call resolves to this overload rather than the one with a default parameter.
     * onResume therefore reaches this prompt, which asks regardless of the listed positions.
     */
    private fun checkingFace(progress: Int) {
        video_view.pausePlay(true)
        AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("继续播放视频前，请先进行人脸验证")
                .setCancelable(false)
                .setPositiveButton("开始验证") { dialog, _ ->
                    dialog.dismiss()
                    startTakePhoto(progress)
                }
                .show()
    }

    /**
     * Restarts the current section from 0 through a new section-info request, with study time
     * counted from zero.
     */
    internal fun clearProcessPlayAgain() {
        video_view.firstPlay(true)
        if (course != null) {
            playWithRealUrl(courseId, currentSectionId, position = 0)
        }
        beginPlayProgress = 0
    }

    /**
     * Needs a loaded course; with none, the request is not sent and the paused player stays
     * paused.
     */
    internal fun startTakePhoto(progress: Int) {
        course?.apply {
            // The face check runs through FaceKit, which answers request FACE_LIVENESS_REQUEST_CODE
            // with its result.
            ApiCourse.takeStart(this@TaoCourseInfoActivity.courseId, currentSectionId, this@TaoCourseInfoActivity.packageId, studyId,
                    StartTakePhotoListener(this, this@TaoCourseInfoActivity, progress))
        }
    }

    private var faceVerifyPositionInfo: FaceVerifyPositionInfo? = null
    /**
     * Prompts only when the tick equals a listed position exactly. It records that position, so a
     * successful check can remove it from the list. relaunch only changes the wording after a
     * failed check.
     */
    private fun checkingFace(progress: Int, relaunch: Boolean = false) {
        faceVerifyPositionInfo?.apply {
            val position = this.positionList.find { it == progress }
            if (position != null) {
                this.currentCheckingPosition = position
                checkingFace = true
                video_view.pausePlay(true)
                AlertDialog.Builder(this@TaoCourseInfoActivity)
                        .setTitle("提示")
                        .setMessage(if (relaunch) "验证失败，请重新进行人脸验证" else "继续播放视频前，请先进行人脸验证")
                        .setCancelable(false).setPositiveButton(if (relaunch) "重新验证" else "开始验证") { dialog, _ ->
                            dialog.dismiss()
                            this@TaoCourseInfoActivity.startTakePhoto(progress)
                        }.show()
            }
        }
    }

    // Registered at construction time; registering after the activity has started is not allowed
    private val lessonTestLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultCallback<ActivityResult> {
        // Whatever the quiz page returns, play continues.
        video_view.goOnPlay()
    })

    /**
     * The point is marked answered and quiz checks are blocked before launching, so later ticks at
     * the same second do not open the page again. The page address carries the user id, current
     * section, time point and platform id.
     */
    private fun goToQuestions(timePoint: Int) {
        lessonTest = true
        questionTimePoints[timePoint] = true
        val h5 = "${Network.h5Url}#/m/classTest/${UserManager.getUserId(context)}/$currentSectionId/$timePoint/${GlobalCache.instance.platformId}?title_bar_mode=none"
        val intent = Intent(this, WebActivity::class.java)
        intent.putExtra("Url", h5)
        intent.putExtra("ENABLE_BACK",false)
        lessonTestLauncher.launch(intent)
        Log.d("goToQuestions",h5)
    }

    private var lessonTest = false

    private var questionTimePoints = mutableMapOf<Int, Boolean>()

    /**
     * Setting the value of an existing key does not change a LinkedHashMap's structure.
     * goToQuestions can therefore update the entry while this loop runs.
     */
    private fun checkQuestionsTimePoint(progress: Int) {
        questionTimePoints.forEach {
            if(it.key == progress&&!it.value){
                video_view.pausePlay(true)
                goToQuestions(it.key)
            }
        }
    }


    companion object {
        private const val TAG = "TaoCourseInfoActivity"
    }

    /**
     * Fragments are built once from the course at construction. The description is always at
     * position 0, and position 1 holds the chapter list or the package list. Code elsewhere checks
     * for the chapter fragment at position 1 to tell chapter courses apart.
     */
    inner class PageAdapter : FragmentStateAdapter(this@TaoCourseInfoActivity) {
        lateinit var titles: Array<String>
        lateinit var fragments: Array<Fragment>

        init {
            course?.apply {
                when (this.type) {
                    "s_c_c" -> {

                        titles = arrayOf("简介")
                        fragments = arrayOf(TaoCourseDescFragment.newInstance(this))
                    }
                    "package" -> {
                        titles = arrayOf("简介", "课程")
                        fragments = arrayOf(TaoCourseDescFragment.newInstance(this), TaoCoursePackageFragment.newInstance(this, this@TaoCourseInfoActivity.courseId))
                    }
                    else -> {
                        titles = arrayOf("简介", "目录")
                        fragments = arrayOf(TaoCourseDescFragment.newInstance(this), TaoCourseChapterFragment.newInstance(this))
                    }
                }
            }
        }

        /**
         * Returns the prebuilt instance rather than a new fragment for each call.
         */
        override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }

        override fun getItemCount(): Int {
            return titles.size
        }
    }

    /**
     * position is the start position and may be raised from a stored record. rawSection is null
     * for the preview entry.
     */
    data class Video(var courseId: String, var chapterId: String, var sectionId: String,
                     var url: String, var position: Float = 0f, var isFreePlay: Boolean = false,
                     var rawSection: SectionModel? = null)

    /**
     * One-shot hook for the outcome of a progress save. saveRecord calls onSaveSuccess at once
     * when there is nothing to send, and saveProgress calls it after the server answers.
     */
    internal var onSaveProgressListener: OnSaveProgressListener? = null

    override fun onSwitchPip() {
        super.onSwitchPip()
        // Picture-in-picture needs API 26 or later; on older devices the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
    }

    override fun onBack() {
    }

    /**
     * The landscape layout hides the tabs and the bottom bar, so only the video shows in the small
     * window.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            setLandscapeView()
        } else {

            setPortraitView()
        }
    }
}
