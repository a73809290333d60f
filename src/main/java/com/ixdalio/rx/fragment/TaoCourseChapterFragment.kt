/*
 * Shows a course's chapters and sections in a RecyclerView through TaoCourseChapterAdapter, with
 * the course read from the arguments under TaoCoursePackageFragment.PARAM_COURSE. Section taps
 * reach the host activity only when it implements OnListFragmentInteractionListener; otherwise the
 * adapter is given null. The host then drives the list through updateCurrentItem and
 * updateStudyStatus. Both need onCreateView to have run first, since adapter is set only there and
 * course is lateinit.
 */
package com.ixdalio.rx.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.TaoCourseChapterAdapter
import com.ixdalio.rx.network.course.CourseInfoModel

/**
 * The "目录" tab: a course's chapters and sections; a tap on a section goes to the host activity.
 */
class TaoCourseChapterFragment : Fragment() {

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(chapter: CourseInfoModel.ChapterModel, section: CourseInfoModel.SectionModel, position: Int)
    }

    private lateinit var course: CourseInfoModel.CourseModel

    private var adapter: TaoCourseChapterAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The course is read again from the arguments each time the view is created; without it
        // the !! throws.
        course = requireArguments().getParcelable(TaoCoursePackageFragment.PARAM_COURSE)!!
        val view = inflater.inflate(R.layout.fragment_tao_course_catalog, container, false)
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            // Inside apply, adapter means the RecyclerView's own property, so the fragment's field
            // is set through this@.
            adapter = TaoCourseChapterAdapter(course, activity as? OnListFragmentInteractionListener).also {
                this@TaoCourseChapterFragment.adapter = it
            }
        }
        return view
    }

    /**
     * Marks the section being played.
     */
    fun updateCurrentItem(chapterId: String, sectionId: String) {
        // Before the view exists there is no adapter, and the call does nothing.
        adapter?.updateCurrentItem(chapterId, sectionId)
    }

    fun updateStudyStatus(chapterId: String, sectionId: String, status: String) {
        // When the chapter or section id is not found nothing changes; otherwise the model the
        // adapter shows is edited in place, so the whole list is redrawn.
        course.chapters?.find { it.id == chapterId }?.sections?.find { it.id == sectionId }?.studyStatus = status
        adapter?.notifyDataSetChanged()
    }

    companion object {
        @JvmStatic
        fun newInstance(course: CourseInfoModel.CourseModel) = TaoCourseChapterFragment().apply {
            arguments = Bundle().apply { putParcelable(TaoCoursePackageFragment.PARAM_COURSE, course) }
        }
    }
}
