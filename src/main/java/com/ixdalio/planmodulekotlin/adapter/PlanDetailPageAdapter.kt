/*
 * Supplies the plan detail pager: the titles list sets the page count and labels, page 0 lists the
 * plan's selected courses and every other position lists its exams. Each page reads planInfo and
 * planListEntity from its PlanDetailActivity host and builds a new adapter on each resume, so data
 * the host loads after the page was created appears the next time the page resumes.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.activity.CourseDetailActivity
import com.ixdalio.planmodulekotlin.activity.PlanDetailActivity
import com.ixdalio.planmodulekotlin.base.OnRecyclerViewItemClickLister

/**
 * The pages of a plan: its selected courses, then its exams when it has any.
 */
class PlanDetailPageAdapter(fm: FragmentManager, private val titles: ArrayList<String>) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    /**
     * Any position other than 0 gives an exam page, so a third title would show the exams again.
     */
    override fun getItem(position: Int): Fragment = if (position == 0) SelectedCourseFragment() else ExamFragment()

    /**
     * A page listing what the plan detail screen loaded.
     */
    abstract class PlanPageFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // The layout's root is taken to be a RecyclerView; onResume casts the view the same
            // way.
            val list = inflater.inflate(R.layout.fragment_plan_page, container, false) as RecyclerView
            list.layoutManager = LinearLayoutManager(context)
            list.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            return list
        }

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page resumes, so a page's
        // list is rebuilt when it becomes the current one.
        override fun onResume() {
            super.onResume()
            (view as RecyclerView).adapter = adapter(activity as PlanDetailActivity)
        }

        abstract fun adapter(host: PlanDetailActivity): RecyclerView.Adapter<*>
    }

    /**
     * A tap opens the course's chapters.
     */
    class SelectedCourseFragment : PlanPageFragment() {
        override fun adapter(host: PlanDetailActivity): RecyclerView.Adapter<*> {
            // Copied once, so the click handler indexes the same list the adapter shows; no
            // planInfo yet gives an empty list.
            val courses = ArrayList(host.planInfo?.courses ?: emptyList())
            return CourseSelectedAdapter(courses, object : OnRecyclerViewItemClickLister {
                override fun onItemClick(position: Int) {
                    // The extras are read from the host at click time; without a planListEntity
                    // the plan id and name are sent as null.
                    startActivity(Intent(context, CourseDetailActivity::class.java)
                            .putExtra("plan_id", host.planListEntity?.id)
                            .putExtra("course_id", courses[position].id)
                            .putExtra("plan_name", host.planListEntity?.name))
                }
            })
        }
    }

    class ExamFragment : PlanPageFragment() {
        /**
         * Exams fall back to an empty list while planInfo is not loaded.
         */
        override fun adapter(host: PlanDetailActivity): RecyclerView.Adapter<*> = ExamAdapter(ArrayList(host.planInfo?.exams ?: emptyList()))
    }
}
