/*
 * Shows a course's description followed by its comments in a RecyclerView whose adapter reads
 * values. onCreate asks for page 1 straight away, and each scroll that reaches the bottom asks
 * loadComments for the next page. page, loading and noMore gate those calls: a later page is
 * requested only when no request is running, the last page was full and values ends with a
 * comment. Each result goes to adapter.setComment, and the comment count sets the host activity's
 * badge.
 */
package com.ixdalio.rx.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.adapter.TaoCourseDescFragmentAdapter
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.network.comment.CourseComment
import com.ixdalio.rx.network.common.Comment
import com.ixdalio.rx.network.course.CourseInfoModel
import com.ixdalio.rx.utils.ToastUtils

/**
 * The "简介" tab: the course's description, then its comments, a page of 10 more each time the
 * list reaches its end.
 */
class TaoCourseDescFragment : Fragment() {

    private lateinit var course: CourseInfoModel.CourseModel

    // The course, then the count and the comments once loaded
    private val values: MutableList<Any> = arrayListOf()

    private lateinit var adapter: TaoCourseDescFragmentAdapter

    /**
     * The last page loaded successfully; a failed request leaves it unchanged.
     */
    private var page = 1

    private var loading = false

    // A short page was the last one
    private var noMore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        course = requireArguments().getParcelable<CourseInfoModel.CourseModel>(PARAM_COURSE)!!
        values.add(course)
        adapter = TaoCourseDescFragmentAdapter(values)
        // The request starts before the view exists; the adapter is built just above, so it is
        // ready for the result.
        refreshComments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            RecyclerView(inflater.context).apply {
                layoutManager = LinearLayoutManager(context)
                // The fragment's adapter is meant here, not the RecyclerView's own property.
                adapter = this@TaoCourseDescFragment.adapter
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // canScrollVertically(1) is false once the bottom is reached, and
                        // onScrolled keeps firing there, so the guards in loadComments stop repeat
                        // requests.
                        if (!recyclerView.canScrollVertically(1)) {
                            loadComments(page + 1)
                        }
                    }
                })
            }

    /**
     * Page 1 skips every guard, even while a request is running.
     */
    fun refreshComments() = loadComments(1)

    private fun loadComments(page: Int) {
        // The adapter ends its list with a comment only while a further page may follow
        if (page > 1 && (loading || noMore || values.last() !is Comment)) {
            return
        }
        // Set before the request so scrolling cannot start a second one.
        loading = true
        ApiComment.list(course.id ?: "", page, object : Network.OnResponseModelListener<CourseComment> {
            override fun onSuccess(content: CourseComment?) {
                loading = false
                // page is stored only on success, so after a failure the next scroll asks for the
                // same page again.
                this@TaoCourseDescFragment.page = page
                // 10 comments leave noMore false; 7, or a null list, set it true.
                noMore = (content?.list?.size ?: 0) < 10
                // The course is passed only with page 1 and null for later pages.
                adapter.setComment(if (page == 1) course else null, content)
                // The adapter takes one off the badge for each comment removed
                (activity as? TaoCourseInfoActivity)?.run { badgeView.badgeNumber = content?.count ?: 0 }
            }

            override fun onFailure(status: Int, message: String) {
                // Clearing loading on failure lets the next scroll try again.
                loading = false
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                // As with a failure, the next scroll can try again.
                loading = false
                ToastUtils.showToast(context, message)
            }
        })
    }

    companion object {
        /**
         * The argument key for the course.
         */
        private const val PARAM_COURSE = "PARAM_COURSE"

        @JvmStatic
        fun newInstance(course: CourseInfoModel.CourseModel) = TaoCourseDescFragment().apply {
            arguments = Bundle().apply { putParcelable(PARAM_COURSE, course) }
        }
    }
}
