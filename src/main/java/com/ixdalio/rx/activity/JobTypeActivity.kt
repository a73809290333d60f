/*
 * Shows a paged, pull-to-refresh list of job types and returns the one the user taps to the
 * calling screen. initSubView wires the refresh layout and RecyclerView, and initData loads the
 * first page. Every load goes through loadJobTypes, which appends rows to the jobTypeS list that
 * the adapter renders. The page counter index goes up on load-more, resets on refresh and steps
 * back on failure.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.JobTypeAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.JobTypeModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class JobTypeActivity : BaseActivity() {

    companion object {
        /**
         * Passed to setResult as the result code, not a request code. The caller receives it
         * together with the JOB_TYPE extra that holds the chosen id.
         */
        const val JOB_TYPE_CODE = 0x200
        const val JOB_TYPE = "JOB_TYPE"
    }

    private var jobTypeId : String = ""
    /**
     * A 1-based page number sent with pageSize to requestJobType.
     */
    private var index = 1
    private var pageSize = 20

    /**
     * The adapter gets this same list instance, so every addAll or clear here must be followed by
     * notifyDataSetChanged for the list on screen to match.
     */
    private var jobTypeS: MutableList<JobTypeModel.JobType> = mutableListOf()
    private lateinit var jtAdapter: JobTypeAdapter

    override fun initTitleBar() {
        val titleTV = findViewById<TextView>(R.id.common_title_tv)
        titleTV.text = getText(R.string.select_job_type)
    }

    override fun initSubView() {
        initJobTypeSwipeLayout()
        initJobTypeListView()
    }

    private fun initJobTypeSwipeLayout() {

        findViewById<SmartRefreshLayout>(R.id.jobTypeRefreshLayout).setOnRefreshListener {
            // Refresh restarts at page 1 and empties the list first, so the reloaded page does not
            // end up as a duplicate of rows already shown.
            index = 1
            jobTypeS.clear()
            jtAdapter.notifyDataSetChanged()
            loadJobTypes()
        }

        findViewById<SmartRefreshLayout>(R.id.jobTypeRefreshLayout).setOnLoadMoreListener {
            // The counter is raised before the request, and the failure callbacks lower it again
            // so the same page can be retried.
            index++
            loadJobTypes()
        }
    }

    private fun initJobTypeListView() {

        val lm = LinearLayoutManager(context)
        lm.orientation = LinearLayoutManager.VERTICAL
        // Must run before any refresh or load-more gesture, because those listeners use this
        // lateinit adapter.
        jtAdapter = JobTypeAdapter(jobTypeS)
        jtAdapter.onItemClickListener = object : JobTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The position can index jobTypeS directly because the adapter renders exactly
                // this list.
                val jobType = jobTypeS[position]
                jobTypeId = jobType.id
                val intent = Intent()
                intent.putExtra(JOB_TYPE, jobTypeId)
                setResult(JOB_TYPE_CODE, intent)
                finish()
            }
        }
        findViewById<RecyclerView>(R.id.jobTypeRefreshRecyclerView).adapter = jtAdapter
        findViewById<RecyclerView>(R.id.jobTypeRefreshRecyclerView).layoutManager = lm
        jtAdapter.notifyDataSetChanged()
    }

    override fun initData() {
        loadJobTypes()
    }

    private fun loadJobTypes() {

        ApiUser.requestJobType(index,pageSize,object : Network.OnResponseModelListener<JobTypeModel> {

            override fun onFailure(status: Int, message: String) {
                // Both indicators are stopped because this callback serves refresh and load-more
                // alike and does not track which one started the request. A failed page is asked
                // for again by the next load-more.
                if (index > 1) index--
                findViewById<SmartRefreshLayout>(R.id.jobTypeRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.jobTypeRefreshLayout).finishLoadMore()
                Toast.makeText(this@JobTypeActivity, message, Toast.LENGTH_LONG).show()
            }

            override fun onError(message: String) {
                // index is never lowered below 1, so a failed first load or refresh keeps asking
                // for page 1.
                if (index > 1) index--
                findViewById<SmartRefreshLayout>(R.id.jobTypeRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.jobTypeRefreshLayout).finishLoadMore()
                Toast.makeText(this@JobTypeActivity, message, Toast.LENGTH_LONG).show()
            }

            override fun onSuccess(model: JobTypeModel?) {
                if(model != null) {
                    val rows = model.data.rows
                    // Stop the refresh/load-more indicators even when the page is empty
                    findViewById<SmartRefreshLayout>(R.id.jobTypeRefreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.jobTypeRefreshLayout).finishLoadMore()
                    if(rows.size > 0) {
                        // Rows are only appended. An empty page leaves the list and the adapter
                        // untouched.
                        jobTypeS.addAll(rows)
                        jtAdapter.notifyDataSetChanged()
                    }
                }
            }
        })
    }

    /**
     * The init methods look up common_title_tv, jobTypeRefreshLayout and
     * jobTypeRefreshRecyclerView by id, so this layout must contain all three.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_job_type
    }
}
