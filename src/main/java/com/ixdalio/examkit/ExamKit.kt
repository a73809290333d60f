package com.ixdalio.examkit

import android.content.Context
import android.content.Intent

object ExamKit {
    /**
     * Opens the exam screen; duration is in minutes. Network.setNetworkConfig must come first.
     */
    fun openExamActivity(context: Context, examId: String, duration: Int) {
        context.startActivity(Intent(context, ExamActivity::class.java)
                .putExtra(ExamActivity.ARG_EXAM_ID, examId)
                .putExtra(ExamActivity.ARG_DURATION, duration))
    }
}
