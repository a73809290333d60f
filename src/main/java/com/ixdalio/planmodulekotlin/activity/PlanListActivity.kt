/*
 * Shows the logged-in user's training plans in a vertical list, reloads them from the network
 * every time the screen resumes, and opens a detail screen when a row is tapped. The RecyclerView
 * and its adapter are built once in init around planList. Each later load only refills that list
 * and notifies the adapter. initData shows a loading layout, then either fills the list or shows
 * the empty layout, and it hides the loading layout on every outcome. currentPage and
 * currentPageInfo record which screen is shown and the result of the last load.
 */
package com.ixdalio.planmodulekotlin.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.adapter.PlanListAdapter
import com.ixdalio.planmodulekotlin.base.BaseActivity
import com.ixdalio.planmodulekotlin.base.OnRecyclerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.planmodulekotlin.utils.ProgressUtil
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.planmodulekotlin.utils.WaterMarkTextUtil
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.umeng.analytics.MobclickAgent

class PlanListActivity : BaseActivity() {


    var planListAdapter: PlanListAdapter? = null
    /**
     * The adapter holds this same list instance, so it must be changed in place with clear and
     * addAll. If the property were reassigned, the adapter would keep showing the old list.
     */
    private var planList = ArrayList<PlanListEntity>()


    override fun getLayoutResId(): Int {
        return R.layout.activity_plan_list_acivity
    }

    override fun init() {
        initView()
        ProgressUtil.dealwifi(findViewById<View>(R.id.wifi_layout), this, loginName)
        val opinion = findViewById<TextView>(R.id.opinion)
        opinion.visibility = View.VISIBLE
        findViewById<TextView>(R.id.no_data_tv).text = "暂无培训计划"
        currentPage = "培训计划列表"
        // Any exception from building the watermark is swallowed so the screen still opens. If the
        // package lookup fails, the watermark is built with versionName left at its initial value.
        try {
            var versionName = ""
            try {
                versionName = this@PlanListActivity.packageManager.getPackageInfo(this@PlanListActivity.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            window.decorView.background = WaterMarkTextUtil.waterMark(this@PlanListActivity, loginName, versionName)
        } catch (ignored: Exception) {

        }

    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in init means returning from the detail screen refreshes the
        // list.
        initData()
        MobclickAgent.onPageStart("培训任务列表")
        RXAnalyties.onResume(this, "培训任务列表")
    }
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("培训任务列表")
        RXAnalyties.onPuase(this,"培训任务列表")
    }
    private fun initView() {
        findViewById<RecyclerView>(R.id.recyclerView_plan).layoutManager = LinearLayoutManager(this@PlanListActivity)
        findViewById<RecyclerView>(R.id.recyclerView_plan).addItemDecoration(DividerItemDecoration(this@PlanListActivity, LinearLayoutManager.VERTICAL))
        planListAdapter = PlanListAdapter(planList, object : OnRecyclerViewItemClickLister {
            override fun onItemClick(position: Int) {
                val intent = Intent(this@PlanListActivity, PlanDetailActivity::class.java)
                // The clicked position indexes planList directly, so adapter positions must stay
                // in the same order as planList.
                intent.putExtra("plan_list_entity", planList[position])
                startActivity(intent)
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView_plan).adapter = planListAdapter

    }

    /**
     * 请求网络获取数据
     */
    fun initData() {
        // An empty loginName only shows a toast. The request is still sent with that value.
        if (TextUtils.isEmpty(loginName)) {
            ToastUtils.showToast(this, "用户信息为空.")
        }
        findViewById<View>(R.id.refresh_data_layout).visibility = View.VISIBLE
        ApiPlan().planList(loginName, object : Network.OnResponseListListener<PlanListEntity> {
            override fun onSuccess(list: List<PlanListEntity>?) {
                // On a null or empty result, planList is not cleared, so earlier plans stay in the
                // adapter while the RecyclerView is hidden.
                if (list != null && list.isNotEmpty()) {
                    planList.clear()
                    planList.addAll(list)
                    findViewById<View>(R.id.no_data_layout).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView_plan).visibility = View.VISIBLE
                    currentPageInfo = "培训计划数量:" + list.size
                } else {
                    findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView_plan).visibility = View.GONE
                    currentPageInfo = "培训计划列表为空"
                }
                // This loop runs after either branch. On an empty result it re-stamps the entries
                // left over from the previous load.
                for (entity in planList) {
                    entity.user_name = loginName
                }
                findViewById<View>(R.id.refresh_data_layout).visibility = View.GONE
                planListAdapter?.notifyDataSetChanged()

            }

            // This callback and onError both leave planList and the list's visibility as they
            // were, so the previous content remains.
            override fun onFailure(status: Int, message: String) {
                findViewById<View>(R.id.refresh_data_layout).visibility = View.GONE
                ToastUtils.showToast(this@PlanListActivity, message)
                currentPageInfo = "培训计划列表出错:" + message
            }

            override fun onError(message: String) {
                findViewById<View>(R.id.refresh_data_layout).visibility = View.GONE
                ToastUtils.showToast(this@PlanListActivity, "连接失败.\n$message")
                currentPageInfo = "培训计划列表出错:" + message
            }
        })
    }


}
