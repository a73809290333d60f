/*
 * Shows one training plan's details. The plan passed in the launching intent supplies the name,
 * end date and id, and a server call keyed by login name and that id fills planInfo. planInfo
 * decides the activation state, the assessment tips and whether an exam tab appears. init wires
 * the click handlers and the watermark once, while onResume reloads the plan on every return, so
 * initPlanInfo rebuilds the views after each successful load. Click handlers read planInfo when
 * tapped, so they always see the latest loaded values.
 */
package com.ixdalio.planmodulekotlin.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.ixdalio.dialog.CommonDialogFragment
import com.ixdalio.dialog.DialogBuilder
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.adapter.PlanDetailPageAdapter
import com.ixdalio.planmodulekotlin.base.BaseActivity
import com.ixdalio.planmodulekotlin.entities.PlanInfoEntity
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.planmodulekotlin.utils.WaterMarkTextUtil
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.payment.Payment
import com.ixdalio.rx.payment.model.PlanOrderConfiguration
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

class PlanDetailActivity : BaseActivity() {

    /**
     * Read from the "plan_list_entity" intent extra in init; its id must be non-empty before any
     * load is attempted.
     */
    var planListEntity: PlanListEntity? = null
    /**
     * Null until the first successful load, then replaced by each non-null response.
     */
    var planInfo: PlanInfoEntity? = null
    private var hasExam: Boolean = true  // 判断计划下是否有考试
    /**
     * Reused across reloads; initPlanInfo clears and refills it before handing it to a new page
     * adapter.
     */
    var titles = ArrayList<String>()


    override fun getLayoutResId(): Int {
        return R.layout.activity_plan_detail
    }

    override fun init() {
        val opinion = findViewById<TextView>(R.id.opinion)
        opinion.visibility = View.VISIBLE
        // 获取用户选择的计划
        planListEntity = intent.getParcelableExtra<PlanListEntity>("plan_list_entity")

        // Listeners are attached before any data exists; every read of planInfo inside them goes
        // through a safe call, so a tap before the first load meets nulls rather than a crash.
        initViewClick()
        setCurrentPage("培训计划详情")

        // 添加水印
        try {
            // Stays empty if the package lookup fails, so the watermark is still drawn with the
            // login name.
            var version = ""
            try {
                version = packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace(System.err)
            }
            // The outer catch swallows any failure here, so a watermark problem never stops the
            // screen from opening.
            window.decorView.background = WaterMarkTextUtil.waterMark(this, loginName, version)
        } catch (e: Exception) {
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after init, so the plan is fetched again
        // each time the user comes back.
        getDataByNet()
    }

    /**
     * Called only after a load returns a non-null model, and again after every later load.
     */
    private fun initPlanInfo() {
        val planTitle = findViewById<TextView>(R.id.plan_title)
        planTitle.setText(this.planListEntity?.name)
        setCurrentPageInfo("培训计划名称：" + this.planListEntity?.name)

        val endTime = findViewById<TextView>(R.id.end_time)
        endTime.setText(getString(R.string.end_time, this.planListEntity?.end_at))
        val collapseLayout = findViewById<ConstraintLayout>(R.id.app_bar_child)
        val params = collapseLayout.getLayoutParams() as AppBarLayout.LayoutParams
        val notActivated = findViewById<ImageView>(R.id.not_activate)
        val addBtn = findViewById<TextView>(R.id.add_course_btn)
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        val viewPager = findViewById<ViewPager>(R.id.view_pager)

        // 判断计划是否激活
        if (planInfo?.status == 0) {
            // 未激活
            notActivated.visibility = View.VISIBLE
            // Only status 0 counts as inactive; a null status falls through to the active branch.
            addBtn.visibility = View.GONE
            tabLayout.visibility = View.GONE
            viewPager.visibility = View.GONE
            // A zero flag set pins the header so it no longer collapses on scroll; the active
            // branch restores scrolling.
            params.scrollFlags = 0
        } else {
            // 激活
            notActivated.visibility = View.GONE
            addBtn.visibility = View.VISIBLE
            tabLayout.visibility = View.VISIBLE
            viewPager.visibility = View.VISIBLE
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
        }

        findViewById<TextView>(R.id.assess_value).setText(getString(R.string.assess_value, planInfo?.assessValue))

        // Without tips the icon beside the assessment value is removed, though the click handler
        // checks tips on its own.
        if (TextUtils.isEmpty(planInfo?.tips)) {
            findViewById<TextView>(R.id.assess_value).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }

        // tip1 is shown only for non-empty select_tips, so an empty string hides it just as null
        // does.
        if (TextUtils.isEmpty(planInfo?.select_tips)) {
            findViewById<TextView>(R.id.tip1).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tip1).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tip1).text = planInfo?.select_tips
        }

        // Cleared so that repeated loads start from an empty list instead of appending to the
        // previous titles.
        titles.clear()
        // 判断计划下是否有考试
        if (planInfo?.exams != null) {
            // Only whether exams is non-null is checked, not its contents.
            hasExam = true
        } else {
            hasExam = false
        }

        // tablayout viewpager
        if (hasExam) {
            // 计划下有考试; an inactive plan keeps the strip hidden
            findViewById<TabLayout>(R.id.tab_layout).visibility = if (planInfo?.status == 0) View.GONE else View.VISIBLE
            // With exams the titles become ["已选课程", "考试"]; without them only the first title is
            // added.
            titles.add("已选课程")
            titles.add("考试")
            findViewById<TabLayout>(R.id.tab_layout).addTab(findViewById<TabLayout>(R.id.tab_layout).newTab().setText(titles[0]))
            findViewById<TabLayout>(R.id.tab_layout).addTab(findViewById<TabLayout>(R.id.tab_layout).newTab().setText(titles[1]))
        } else {
            titles.add("已选课程")
            findViewById<TabLayout>(R.id.tab_layout).visibility = View.GONE
        }

        // A new adapter is built on every load from the refreshed titles, and the tab strip is
        // then bound to this pager.
        findViewById<ViewPager>(R.id.view_pager).adapter = PlanDetailPageAdapter(supportFragmentManager, titles)
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))
    }

    private fun initViewClick() {
        findViewById<TextView>(R.id.assess_value).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Nothing happens before the first load, because tips are read through a null
                // planInfo.
                if (planInfo?.tips != null) {
                    CommonDialogFragment.newInstance(DialogBuilder()
                            .setMessage(planInfo?.tips.toString())
                            .setNegativeText("知道了"))
                            .show(supportFragmentManager, "dialog")
                }
            }
        })

        findViewById<TextView>(R.id.add_course_btn).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                val intent = Intent(this@PlanDetailActivity, UnselectedCourseActivity::class.java)
                // Extras carry the current values, so before a load the price flag extra is null.
                intent.putExtra("plan_id", planListEntity?.id)
                intent.putExtra("show_price", planInfo?.show_price)
                intent.putExtra("plan_name", planListEntity?.name)
                startActivity(intent)
            }
        })

        findViewById<ImageView>(R.id.not_activate).setOnClickListener {

            // A payMethod of -1 stops at a toast instead of opening the order flow.
            if (planInfo?.payMethod != null && planInfo?.payMethod == -1) {
                Toast.makeText(this@PlanDetailActivity,getString(R.string.plan_label_activate_not_support),Toast.LENGTH_LONG).show()
            } else {

                val planOrderConfiguration = PlanOrderConfiguration()

                planOrderConfiguration.setImage(planListEntity?.image_url)
                planOrderConfiguration.setPlanId(planListEntity?.id)
                planOrderConfiguration.setPlanName(planListEntity?.name)
                planOrderConfiguration.setLoginName(loginName)
                // Defaults to false when planInfo or show_price is null.
                planOrderConfiguration.setShowPrice(planInfo?.show_price ?: false)
                // Values 1 or 2 enable the activation card and 0 or 2 enable Alipay, so 2 offers
                // both; a null payMethod offers neither.
                planOrderConfiguration.setShowActivateCard(planInfo?.payMethod != null && (planInfo?.payMethod == 1 || planInfo?.payMethod == 2))
                planOrderConfiguration.setShowAlipay(planInfo?.payMethod != null && (planInfo?.payMethod == 0 || planInfo?.payMethod == 2))

                Payment.planOrder(this, planOrderConfiguration)
            }
        }
    }


    private fun getDataByNet() {
        // Both guards return before the loader appears, so a missing login name or plan id leaves
        // the screen without data.
        if (TextUtils.isEmpty(loginName)) {
            ToastUtils.showToast(this@PlanDetailActivity, "用户信息为空.")
            return
        }

        if (TextUtils.isEmpty(planListEntity?.id)) {
            Toast.makeText(this, "计划Id为空", Toast.LENGTH_SHORT).show()
            return
        }


        // Each of the three callbacks below hides this loader again.
        findViewById<View>(R.id.detail_refresh_data_layout).visibility = View.VISIBLE

        // The !! cannot fail here, because the empty check above already returned for a null id.
        ApiPlan().planInfo(loginName, planListEntity?.id!!, object : Network.OnResponseModelListener<PlanInfoEntity> {

            override fun onSuccess(model: PlanInfoEntity?) {
                // A null model leaves the previous planInfo and views unchanged; the loader goes
                // either way.
                findViewById<View>(R.id.detail_refresh_data_layout).visibility = View.GONE
                if (model == null) {
                    return
                }
                planInfo = model
                initPlanInfo()
            }

            // A failure keeps the previous planInfo and views and only shows the server's message.
            override fun onFailure(status: Int, message: String) {
                findViewById<View>(R.id.detail_refresh_data_layout).visibility = View.GONE
                ToastUtils.showToast(this@PlanDetailActivity, message)
            }

            override fun onError(message: String) {
                findViewById<View>(R.id.detail_refresh_data_layout).visibility = View.GONE
                ToastUtils.showToast(this@PlanDetailActivity, message)
            }

        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results for request code 10000 are handled; other codes reach the base class alone.
        if (10000 == requestCode) {
            when (resultCode) {
                176 ->
                    //刷新数据
                    getDataByNet()

                // Result 177 reloads and then fires the add button's handler at once; that handler
                // reads planInfo before the reload finishes, so it passes the previous values.
                177 -> {
                    //刷新数据
                    getDataByNet()
                    // 跳转页面
                    findViewById<TextView>(R.id.add_course_btn).callOnClick()
                }
            }
        }
    }
}
