/*
 * Binds each exam entry into a row of item_exam_list: name, reason, score, deadline, duration,
 * pass score, retake count and a start button. onBindViewHolder reads the entity at the bound
 * position and writes each view from it. The only work that reaches outside the row is the start
 * button's click. That click checks the login name and the network, then installs a network
 * configuration before opening the exam screen.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.ixdalio.examkit.ExamKit
import com.ixdalio.examkit.net.Network
import com.ixdalio.planmodulekotlin.PlanModuleKotlin
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.base.BaseAdapter
import com.ixdalio.planmodulekotlin.entities.ExamEntity
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.ToastUtils

/**
 * The same list goes to BaseAdapter and is kept here for reads by position. With a null listener,
 * the only click handling in this adapter is the start button's.
 */
class ExamAdapter(private var examList: ArrayList<ExamEntity>) : BaseAdapter<ExamEntity>(examList, null) {
    override fun getLayoutResId(): Int {
        return R.layout.item_exam_list
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val entity = examList[position]
        with(viewHolder.itemView){
            //名称
            val examNamwTv = findViewById<TextView>(R.id.exam_name)
            examNamwTv.text = entity.getName()
            //考试说明
            val examTipTv = findViewById<TextView>(R.id.exam_tip)
            // A null reason hides the tip line, so a reused row never keeps the reason of the exam
            // it showed before.
            if (entity.getReason() != null) {
                examTipTv.visibility = View.VISIBLE
                examTipTv.text = context.getString(R.string.exam_tip, entity.getReason())

            } else {
                examTipTv.visibility = View.GONE
            }
            //分数
            val scoreTv = findViewById<TextView>(R.id.score)
            scoreTv.text = context.getString(R.string.score, entity.getScore())
            //合格提示
            val passStatus = entity.getPass_status()
            val passTipTv = findViewById<TextView>(R.id.pass_tip)
            when (passStatus) {
                0 -> {
                    passTipTv.visibility = View.GONE
                }
                1 -> {
                    passTipTv.visibility = View.VISIBLE
                }
            }
            //去考试按钮
            val toExamBtn = findViewById<Button>(R.id.to_exam)
            val status = entity.getStatus()
            //隐藏考试按钮

            toExamBtn.visibility = View.GONE
            //结束时间
            val finishTimeTv = findViewById<TextView>(R.id.finish_time)
            finishTimeTv.text = context.getString(R.string.finish_time, entity.getOpen_till())
            //考试时间
            val durationTv = findViewById<TextView>(R.id.duration)
            durationTv.text = context.getString(R.string.duration_exam, entity.getDuration())
            //通过分数
            val passScoreTv = findViewById<TextView>(R.id.pass_score)
            passScoreTv.text = context.getString(R.string.pass_score, entity.getPass_scores())
            //剩余次数
            val residueExamsTv = findViewById<TextView>(R.id.residue_exams)
            // A remaining count of -1 shows the fixed unlimited text. Any other value is
            // formatted, so 3 goes into the remains string.
            if (entity.getRetest_remains() == -1) {
                residueExamsTv.text = "不限次数"
            } else {
                residueExamsTv.text = context.getString(R.string.remains, entity.getRetest_remains())
            }
            //考试按钮判断
            when (status) {
                // Status 0 or 1 gives a visible, enabled button. Status 2 gives a visible but
                // disabled grey one. Any other value hides the button.
                0 , 1 -> {
                    toExamBtn.visibility = View.VISIBLE
                    toExamBtn.isEnabled = true
                    toExamBtn.setBackgroundResource(R.drawable.rectangle_button)
                }

                2 -> {
                    toExamBtn.visibility = View.VISIBLE
                    toExamBtn.isEnabled = false
                    toExamBtn.setBackgroundResource(R.drawable.dark_gray_rectangle)
                }

                else -> {
                    toExamBtn.visibility = View.GONE
                }
            }

            toExamBtn.setOnClickListener {
                // A null or blank login name ends the click with a toast, before the network is
                // checked.
                val loginName = PlanModuleKotlin().loginName
                if (loginName.isNullOrBlank()) {
                    ToastUtils.showToast(context, "用户信息为空.") ;
                    return@setOnClickListener  }

                if (NetUtil.isNetworkAvalibleService(context)) {
                    // This runs before openExamActivity, so the configuration carrying this login
                    // name is already installed when the exam screen opens. When offline, neither
                    // call runs and only a toast appears.
                    initExam(loginName)
                    ExamKit.openExamActivity(context, entity.getId(), entity.getDuration())
                } else {
                    Toast.makeText(context, R.string.exam_online_tips, Toast.LENGTH_SHORT).show()
                }

            }
        }

    }

    private fun initExam(loginName: String) {
        Network.setNetworkConfig(InitExamNetworkConfig(loginName))
    }
}
