/*
 * Shows a course's chapters as collapsible header rows, with each chapter's sections listed
 * beneath as clickable rows. The chapter list is read once from the course. collapsedChapters maps
 * a chapter index to its collapsed flag, and the per-chapter row count drops to zero while a
 * chapter is collapsed. Clicking a header flips that flag and redraws everything. Clicking a
 * section row passes it to the listener, and updateCurrentItem picks which section is drawn in the
 * primary color.
 */
package com.ixdalio.rx.adapter

import android.app.AlertDialog
import android.content.Context
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R
import com.ixdalio.rx.fragment.TaoCourseChapterFragment
import com.ixdalio.rx.network.course.CourseInfoModel
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.TimeUtils
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter

import kotlinx.android.synthetic.main.fragment_course_chapter_item.view.*
import kotlinx.android.synthetic.main.fragment_course_section_item.view.*

class TaoCourseChapterAdapter(var course: CourseInfoModel.CourseModel,
                              var listener: TaoCourseChapterFragment.OnListFragmentInteractionListener?) :
        SectionedRecyclerViewAdapter<TaoCourseChapterAdapter.ChapterViewHolder,
                TaoCourseChapterAdapter.SectionViewHolder,
                TaoCourseChapterAdapter.FooterViewHolder>() {

    // Read once at construction, and a null chapter list becomes empty, so assigning a new course
    // later does not change the chapters shown.
    private var values: List<CourseInfoModel.ChapterModel> = course.chapters ?: arrayListOf()

    private var dialog: AlertDialog? = null

    // Set only by updateCurrentItem; both ids must match for a section row to be highlighted.
    private var currentChapterId = ""
    private var currentSectionId = ""

    override fun getSectionCount(): Int {
        return values.size
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_course_section_item, parent, false)
        return SectionViewHolder(v)
    }

    // SparseBooleanArray gives false for unset keys, so every chapter starts expanded. For
    // example, a collapsed chapter with 5 sections reports 0 rows.
    override fun getItemCountForSection(section: Int): Int {
        return if (collapsedChapters[section]) {
            0
        } else values[section].sections.size
    }

    // No section has a footer, so the footer create and bind methods below return null and do
    // nothing.
    override fun hasFooterInSection(section: Int): Boolean {
        return false
    }

    override fun onCreateSectionHeaderViewHolder(parent: ViewGroup, viewType: Int): ChapterViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_course_chapter_item, parent, false)
        return ChapterViewHolder(v)
    }

    override fun onCreateSectionFooterViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder? {
        return null
    }

    override fun onBindSectionFooterViewHolder(holder: FooterViewHolder, section: Int) {
    }

    override fun onBindItemViewHolder(holder: SectionViewHolder,
                                      section_index: Int,
                                      position: Int) {

        val view = holder.itemView

        val chapterModel = values[section_index]
        val sectionModel = chapterModel.sections[position]

        // The chapter id is checked too, so a section whose id repeats in another chapter is not
        // highlighted.
        if (chapterModel.id == currentChapterId) {
            if (sectionModel.id == currentSectionId) {
                view.section_title_tv.setTextColor(ContextCompat.getColor(view.context, R.color.colorPrimary))
            } else {
                view.section_title_tv.setTextColor(ContextCompat.getColor(view.context, R.color.color_666666))
            }
        } else {
            view.section_title_tv.setTextColor(ContextCompat.getColor(view.context, R.color.color_666666))
        }

        view.section_title_tv.text = sectionModel.name

        // The duration is multiplied by 1000 before formatting, so 90 becomes 90000, and a null
        // study status shows as "-".
        view.section_duration_tv.text = "时长："+
                TimeUtils.getShortTimeStr(sectionModel.duration.toLong()*1000) + "    " + (sectionModel.studyStatus ?: "-")

        // The free-play tag appears only when the course shows purchasing and the section is
        // marked free.
        view.section_free_play_tv.visibility = if (course.isShowBuy && sectionModel.isFreePlay) View.VISIBLE else View.GONE

        view.setOnClickListener {
            // position is the row's index within its chapter, not its position in the whole list.
            listener?.onListFragmentInteraction(chapterModel, sectionModel, position)
        }
    }

    fun updateCurrentItem(chapterId: String, sectionId: String) {
        currentChapterId = chapterId
        currentSectionId = sectionId
        // The previously highlighted row is not tracked, so every row is rebound to clear the old
        // color.
        notifyDataSetChanged()
    }

    override fun onBindSectionHeaderViewHolder(holder: ChapterViewHolder, section: Int) {
        val view = holder.itemView
        val chapterModel = values[section]

        view.title_tv.text = chapterModel.name
        // Only the first chapter's header shows the course title line.
        if (section == 0) {
            view.title.visibility = View.VISIBLE
        } else {
            view.title.visibility = View.GONE
        }
        // The type comparison ignores case. For other types this bind does not set the title text.
        if ("m_c_c".equals(course.type, true)){
            view.title.text = "更新至"+course.res_count+"节"
        }
        if ("m_e_c".equals(course.type, true)){
            view.title.text = "共"+course.res_count+"节(全)"
        }

        val isCollapsed = collapsedChapters[section]
        // An up arrow marks an expanded chapter, and a down arrow marks a collapsed one.
        view.right_iv.setImageResource(if (!isCollapsed) R.drawable.btn_arrowup_g else R.drawable.btn_arrowdown_g)
        // Toggle the collapsed state of this chapter
        view.setOnClickListener {
            // collapsedChapters holds true for a collapsed chapter.
            // The value is captured at bind time; notifyDataSetChanged rebinds this header, so the
            // next click sees the new state.
            collapsedChapters.put(section, !isCollapsed)
            notifyDataSetChanged()
        }
    }

    /**
     * 提示用户是否可以使用3g网络
     */
    private fun networkAlertDialog(context: Context, button: LinearLayout) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_commit, null)
        val button3G = view.findViewById<Button>(com.ixdalio.app.zyjnts.lu.linyi.R.id.dialog_commit_button)
        val button3G_no = view.findViewById<Button>(com.ixdalio.app.zyjnts.lu.linyi.R.id.dialog_cancel_im)
        val title3G = view.findViewById<TextView>(com.ixdalio.app.zyjnts.lu.linyi.R.id.dialog_commit_message)

        // Confirming stores the mobile-download permission and then replays the click on the given
        // button, so its action runs again with permission granted.
        button3G.setOnClickListener {
            PreferenceUtils(context).saveCanUse3gDownload(true)
            button.performClick()
            if (dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
        // The dialog is created further down on the first call, before either button can be
        // clicked.
        button3G_no.setOnClickListener { v ->
            dialog!!.dismiss()
        }
        title3G.text = "当前网络为2G/3G/4G\n是否确定开启允许下载?"
        // One dialog is created lazily and reused on later calls, and its content is replaced with
        // a freshly inflated view each time.
        if (dialog == null)
            dialog = AlertDialog.Builder(context).create()
        if (!dialog!!.isShowing) {
            dialog!!.show()
        }
        dialog!!.setContentView(view)
        dialog!!.setCanceledOnTouchOutside(false)
    }

    inner class ChapterViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)

    // Keyed by chapter index rather than chapter id, so collapse state stays with the position in
    // the list.
    private var collapsedChapters: SparseBooleanArray = SparseBooleanArray()
}
