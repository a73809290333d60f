/*
 * Reads a course package from the fragment arguments and lists its child courses in a
 * RecyclerView, with a course-count header above them. newInstance packs the package and an id
 * into a Bundle. onCreate unpacks them and builds one mixed list: an Int count followed by the
 * course models. onViewCreated attaches an adapter over that list. The adapter tells rows apart by
 * runtime type, and a layout resource id serves as each view type.
 */
package com.ixdalio.rx.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.network.course.CourseInfoModel
import com.longsichao.app.rx.base.image.BaseImage

/**
 *  Shows the courses contained in a course package.
 */
class TaoCoursePackageFragment : Fragment() {

    /**
     * The package itself; its isBuy flag decides whether the course rows show study progress.
     */
    private lateinit var course: CourseInfoModel.CourseModel
    /**
     * Assigned only when arguments exist, falling back to an empty string when the key is absent;
     * without arguments it stays uninitialized and reading it throws.
     */
    lateinit var packageId : String

    // A course count header followed by the package's courses
    private val values: MutableList<Any> = arrayListOf()

    private lateinit var adapter: Adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            // The arguments must carry PARAM_COURSE. Without it the !! throws, so create the
            // fragment through newInstance.
            course = getParcelable<CourseInfoModel.CourseModel>(PARAM_COURSE)!!

            course.courses?.let {
                // A null or empty course list adds nothing, so no header appears either; three
                // courses give values = [3, c1, c2, c3], which is four rows.
                if (it.size > 0){
                    values.add(it.size)
                    values.addAll(it)
                }
            }

            packageId = getString("package_id").orEmpty()
        }
        // Built before any view exists and shares the same values list instance, so onViewCreated
        // only has to attach it.
        adapter = Adapter(values)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tao_course_catalog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val linearLayoutManager = LinearLayoutManager(view.context)

        requireView().findViewById<RecyclerView>(R.id.recycler_view).run {
            layoutManager = linearLayoutManager
        }
        // Draws a divider line between consecutive rows.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
            DividerItemDecoration(
                context,
                LinearLayout.VERTICAL
            )
        )
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

    }


    inner class Adapter(var values: MutableList<Any>) :
        RecyclerView.Adapter<ViewHolder>() {

        /**
         * Layout ids double as view type codes, so onCreateViewHolder can inflate the viewType
         * directly without a lookup.
         */
        private val VIEW_TYPE_HEADER = R.layout.single_text_view_layout
        private val VIEW_TYPE_ITEM = R.layout.course_package_item

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return values.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            holder.itemView.apply {

                // When courses exist, position 0 holds the header, so course rows occupy positions
                // 1 to n.
                if (values[position] is CourseInfoModel.CourseModel){
                    val course = values[position] as CourseInfoModel.CourseModel
                    findViewById<TextView>(R.id.title).text = course.name
                    BaseImage.showImage(course.imageUrl, findViewById<ImageView>(R.id.cover))

                    // The yuan sign is prefixed to currentPrice exactly as its toString prints it.
                    findViewById<TextView>(R.id.price).text =
                        "¥" + course.currentPrice.toString()

                    findViewById<TextView>(R.id.plays).text =
                        course.plays.toString() + "次学习"
                    // Progress shows only if the whole package is bought; progressPercent is a
                    // fraction, so 0.456 times 100 is 45.6, and toInt truncates it to 45.
                    if (this@TaoCoursePackageFragment.course.isBuy) {
                        findViewById<TextView>(R.id.progress).text =
                            "学习进度:" + ((course.progressPercent * 100).toInt().toString()) + "%"
                    }
                    setOnClickListener(BindViewHolderClickListener(holder.itemView, course = course, adapter = this@Adapter,position = position))
                }else{
                    // Any entry that is not a course is the Int count, so three courses render as
                    // "共3门课程".
                    findViewById<TextView>(R.id.tv).text =
                        "共"+values[position]+"门课程"
                }

            }
        }

        /**
         * This must agree with the type test in onBindViewHolder, because the header layout and
         * the course layout carry different view ids.
         */
        override fun getItemViewType(position: Int): Int {

            if (values[position] is CourseInfoModel.CourseModel){
                return VIEW_TYPE_ITEM
            }else{
                return VIEW_TYPE_HEADER
            }

        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {

        const val PARAM_COURSE = "PARAM_COURSE"
        @JvmStatic
        fun newInstance(course: CourseInfoModel.CourseModel,package_id:String): TaoCoursePackageFragment {
            val fragment = TaoCoursePackageFragment()

            val bundle = Bundle().apply {
                putParcelable(PARAM_COURSE, course)
                putString("package_id",package_id)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
