/*
 * Shows course categories as two levels: a vertical main list and a two-column grid of sub
 * categories. onViewCreated wires both RecyclerViews to adapters that hold the fragment's own
 * lists. getCourseCategory then fetches the categories for the login name, fills mainCategories,
 * preselects the first entry and copies its children into subCategories. A tap on a main entry
 * swaps the grid contents, and a tap on a grid entry opens that category's course list or, for one
 * fixed id, runs trainAction. showList switches between the lists and a retry tip, and a failed
 * request shows either that tip or a snackbar, depending on whether data is already loaded.
 */
package com.ixdalio.rx.fragment

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.planmodulekotlin.activity.PlanListActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.CourseListActivity
import com.ixdalio.rx.activity.CourseSearchActivity
import com.ixdalio.rx.adapter.CourseCategoryAdapter
import com.ixdalio.rx.listener.OnRecyclerViewItemClickListener
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseCategoryModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.google.android.material.snackbar.Snackbar
import com.umeng.analytics.MobclickAgent

/**
 * 淘课分类
 */
class CourseCategoryFragment : Fragment() {

    /**
     * Holds the fetched top-level categories and lives as long as the fragment instance, so it
     * outlasts a destroyed and recreated view.
     */
    private val mainCategories: ArrayList<CourseCategoryModel.ListModel> = arrayListOf()
    /**
     * Set on each main tap and, after each successful load, to the first category.
     */
    private var selectedMainCategory: CourseCategoryModel.ListModel? = null
    /**
     * Backing list of the grid; only its contents are replaced, never the list object, because
     * subListAdapter holds this same instance.
     */
    private val subCategories: ArrayList<CourseCategoryModel.ListModel> = arrayListOf()
    private var mainListAdapter: CourseCategoryAdapter? = null
    private var subListAdapter: CourseCategoryAdapter? = null

    /**
     * Pixel margin from a dimen resource, set on all four sides of every grid cell, so
     * neighbouring cells end up twice this far apart.
     */
    private var subListItemMargin = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_course_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.toolbar_action_search).setOnClickListener {
            startActivity(Intent(context, CourseSearchActivity::class.java))
        }

        // Read here because resources need the fragment to be attached.
        subListItemMargin = resources.getDimensionPixelSize(R.dimen.course_list_category_item_margin)

        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.course_category_list).run {
            layoutManager = linearLayoutManager
            // Divider between main rows; if the drawable cannot be loaded, the decoration keeps
            // its default divider.
            DividerItemDecoration(this@CourseCategoryFragment.context, linearLayoutManager.orientation).apply {
                this@CourseCategoryFragment.context?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.base_standard_shape_item_divider
                    )?.let { drawable ->
                        setDrawable(drawable)
                    }
                }
            }.let {
                addItemDecoration(it)
            }
        }
        // Built over mainCategories itself, so refilling that list and calling
        // notifyDataSetChanged is all a reload needs.
        mainListAdapter = CourseCategoryAdapter(
            1,
            mainCategories,
            object : OnRecyclerViewItemClickListener {
                override fun onClick(position: Int) {
                    selectedMainCategory = mainCategories[position]
                    selectedMainCategory?.run {
                        val list = list
                        // A category with children fills the grid; one without opens its course
                        // list directly and hides the grid.
                        if (list?.isNotEmpty() == true) {
                            subCategories.clear()
                            subCategories.addAll(list)
                            subListAdapter?.notifyDataSetChanged()
                            requireView().findViewById<RecyclerView>(R.id.course_category_sub_list).visibility =
                                View.VISIBLE
                        } else {
                            startActivity(
                                Intent(context, CourseListActivity::class.java).apply {
                                    putExtra("CategoryId", id)
                                    putExtra("CategoryName", name)
                                }
                            )
                            requireView().findViewById<RecyclerView>(R.id.course_category_sub_list).visibility =
                                View.GONE
                        }
                    }
                }
            })
        mainListAdapter?.isCheckable = true
        requireView().findViewById<RecyclerView>(R.id.course_category_list).adapter =
            mainListAdapter

        requireView().findViewById<RecyclerView>(R.id.course_category_sub_list).run {
            // Two cells per row.
            layoutManager = GridLayoutManager(this@CourseCategoryFragment.context, 2)
        }
        subListAdapter = CourseCategoryAdapter(2,
            subCategories,
            object : OnRecyclerViewItemClickListener {
                override fun onClick(position: Int) {
                    subCategories[position].run {
                        // The sub category with id 6131 goes to trainAction instead of a course
                        // list.
                        if(id == "6131") {
                            trainAction()
                        } else {
                            startActivity(
                                Intent(context, CourseListActivity::class.java).apply {
                                    putExtra("CategoryId", id)
                                    putExtra("CategoryName", name)
                                }
                            )
                        }
                    }
                }
            })
        requireView().findViewById<RecyclerView>(R.id.course_category_sub_list).adapter =
            subListAdapter

        requireView().findViewById<RecyclerView>(R.id.course_category_sub_list).addItemDecoration(object: RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                outRect.set(subListItemMargin, subListItemMargin, subListItemMargin, subListItemMargin)
            }
        })

        // Tapping the empty-state tip runs the request again.
        requireView().findViewById<TextView>(R.id.no_data_tips).run {
            setOnClickListener{
                getCourseCategory()
            }
        }
        // Adapters are rebuilt for every view but over the same lists, so cached data reappears at
        // once and only an empty cache, first time or after a failed load, triggers a fetch.
        if(mainCategories.isEmpty()) {
            getCourseCategory()
        }
    }

    /**
     * Opens the login screen when the user is not logged in. A logged-in user who is not internal
     * gets a toast instead of the plan list.
     */
    private fun trainAction() {
        activity?.run {
            // A user who is not logged in gets nothing; a logged-in internal user gets the plan
            // list.
            if(UserManager.isLogin(this)) {
                if(UserManager.isInternal(this)) {
                    this@CourseCategoryFragment.startActivity(Intent(this, PlanListActivity::class.java))
                } else {
                    ToastUtils.showToast(this, "您的账号为非培训账号.")
                }
            }
        }
    }

    /**
     * Toggles the main list, grid and label together and the tip the opposite way; the tip text is
     * set on every call, so tips "Timeout" yields Timeout, a line break, then the retry prompt,
     * and the default empty tips leave just the line break and the prompt.
     */
    private fun showList(isShow: Boolean, tips: String = "") {
        requireView().findViewById<RecyclerView>(R.id.course_category_list).visibility =
            if (isShow) {
                View.VISIBLE
            } else {
                View.GONE
            }
        requireView().findViewById<RecyclerView>(R.id.course_category_sub_list).visibility =
            if(isShow) {View.VISIBLE} else {View.GONE}
        requireView().findViewById<TextView>(R.id.course_category_list_label).visibility =
            if (isShow) {
                View.VISIBLE
            } else {
                View.GONE
            }
        requireView().findViewById<TextView>(R.id.no_data_tips).visibility =
            if (isShow) {
                View.GONE
            } else {
                View.VISIBLE
            }
        val message = "$tips\n点击重试"
        requireView().findViewById<TextView>(R.id.no_data_tips).text = message
    }

    private fun getCourseCategory() {
        // Sends an empty login name when there is no context or no stored name.
        ApiCourse.category(
            context?.let { UserManager.getLoginName(it) ?: "" } ?: "",
            object : Network.OnResponseListListener<CourseCategoryModel.ListModel> {
                override fun onSuccess(list: List<CourseCategoryModel.ListModel>?) {
                    // An answer that comes after the view is gone is dropped; a new view asks again
                    // when nothing is cached.
                    view ?: return
                    if (list == null || list.isNullOrEmpty()) {
                        showList(false, getString(R.string.no_data_tips))
                    } else {
                        mainCategories.clear()
                        // After this loop every category has a non-empty list, since a leaf gets a
                        // copy of its own id and name, so it shows as one grid cell that opens its
                        // course list.
                        list.forEach {
                            // Categories without children get themselves as the only sub category
                            if (it.list.isNullOrEmpty()) {
                                it.list = mutableListOf<CourseCategoryModel.ListModel>().apply {
                                    add(
                                        CourseCategoryModel.ListModel(
                                            it.id,
                                            it.name
                                        )
                                    )
                                }
                            }
                        }
                        mainCategories.addAll(list)
                        // Index 0 exists because the list was checked non-empty above.
                        selectedMainCategory = mainCategories[0]
                        selectedMainCategory?.run {
                            // With an empty id the first entry is not marked selected, and the
                            // grid keeps whatever it showed before.
                            if (!TextUtils.isEmpty(id)) {
                                mainListAdapter?.selectedId = id
                                subCategories.clear()
                                // Non-empty here, filled by the loop above if the server sent no
                                // children.
                                subCategories.addAll(this.list)
                                subListAdapter?.notifyDataSetChanged()
                                requireView().findViewById<RecyclerView>(R.id.course_category_sub_list).visibility =
                                    View.VISIBLE
                            }
                        }
                        mainListAdapter?.notifyDataSetChanged()
                        showList(true)
                    }
                }

                override fun onFailure(status: Int, message: String) {
                    view ?: return
                    // With categories already on screen, a failure leaves them in place and only
                    // shows a snackbar with status and message; with none, the retry tip takes
                    // over.
                    if (mainCategories.isEmpty()) {
                        showList(false, message)
                    } else {
                        Snackbar.make(
                            requireView().findViewById<RecyclerView>(R.id.course_category_list),
                            "$status $message",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onError(message: String) {
                    view ?: return
                    // Same choice as onFailure, but the snackbar shows only the message.
                    if (mainCategories.isEmpty()) {
                        showList(false, message)
                    } else {
                        Snackbar.make(
                            requireView().findViewById<RecyclerView>(R.id.course_category_list),
                            message,
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Start and end use the same page name in onResume and onPause, so each pair of analytics
        // calls matches.
        MobclickAgent.onPageStart("淘课分类页")
        RXAnalyties.onResume(activity, "淘课分类页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("淘课分类页")
        RXAnalyties.onPuase(activity, "淘课分类页")
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment CourseCategoryFragment.
         */
        @JvmStatic
        fun newInstance() =
            CourseCategoryFragment()
    }
}
