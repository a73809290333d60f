/*
 * Runs one timed exam. onCreate fetches the questions, showQuestions adds a title and a RadioGroup
 * per question and starts the countdown, and submit sends the chosen options and shows the score.
 * Both network calls go through enqueue, which splits replies into success and failure callbacks.
 * The answers list ties each question id to its RadioGroup so submit can read the choices, and the
 * timer is shared by showQuestions, submit and onDestroy; submit cancels it, so a click is not
 * followed by a second submit from the timer.
 */
package com.ixdalio.examkit

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.examkit.net.ExamResp
import com.ixdalio.examkit.net.Network
import com.ixdalio.examkit.net.Question
import com.ixdalio.qx.R
import kotlinx.android.synthetic.main.exam_activity.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Loads the exam's questions, counts the duration down (submitting when it runs out), submits the
 * chosen options and shows the score the server computed.
 */
class ExamActivity : AppCompatActivity(R.layout.exam_activity) {

    companion object {
        const val ARG_EXAM_ID = "exam_id"
        const val ARG_DURATION = "duration"
    }

    private lateinit var examId: String
    /**
     * Filled in question order by showQuestions; each pair holds the question id and the group
     * with its options.
     */
    private val answers = ArrayList<Pair<String, RadioGroup>>()
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        examId = intent.getStringExtra(ARG_EXAM_ID) ?: ""
        exam_submit.setOnClickListener { submit() }
        exam_close.setOnClickListener { finish() }
        // On failure only the toast shows; showQuestions is the only place that turns the submit
        // button on.
        enqueue(Network.createApi().questions(examId, Network.loginName), {}) { showQuestions(it.questions) }
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    private fun showQuestions(questions: List<Question>) {
        for (question in questions) {
            exam_questions.addView(TextView(this).apply { text = question.title })
            val group = RadioGroup(this)
            for (option in question.options) {
                // Each button needs its own id so that checkedRadioButtonId can point at the
                // chosen one inside the group.
                group.addView(RadioButton(this).apply { id = View.generateViewId(); text = option })
            }
            exam_questions.addView(group)
            answers.add(question.id to group)
        }
        exam_submit.isEnabled = true
        // The duration extra is in minutes: 30 gives 1,800,000 ms, ticking each second. A missing
        // extra gives 0 ms, and CountDownTimer then calls onFinish at once, which submits.
        timer = object : CountDownTimer(intent.getIntExtra(ARG_DURATION, 0) * 60_000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 125,400 ms left gives 125 seconds, shown as 2 minutes and 5 seconds.
                val seconds = millisUntilFinished / 1000
                exam_timer.text = getString(R.string.exam_time_left, seconds / 60, seconds % 60)
            }

            override fun onFinish() {
                submit()
            }
        }.start()
    }

    private fun submit() {
        timer?.cancel()
        exam_submit.isEnabled = false
        // Unanswered groups are dropped; the option index is the checked button's position among
        // the group's children, so the third option of question q7 gives "q7:2".
        val chosen = answers.filter { it.second.checkedRadioButtonId != View.NO_ID }.joinToString(",") { (id, group) ->
            "$id:${group.indexOfChild(group.findViewById(group.checkedRadioButtonId))}"
        }
        // On failure the button is turned back on so the user can try again; the timer stays
        // cancelled.
        enqueue(Network.createApi().submit(examId, Network.loginName, chosen), { exam_submit.isEnabled = true }) {
            exam_scroll.visibility = View.GONE
            exam_submit.visibility = View.GONE
            exam_score.text = getString(R.string.exam_result_score, it.score)
            exam_score.visibility = View.VISIBLE
            exam_close.visibility = View.VISIBLE
        }
    }

    /**
     * Status 0 goes to success; a business status, an HTTP error or a transport failure shows its
     * message in a Toast, then failure runs.
     */
    private fun enqueue(call: Call<ExamResp>, failure: () -> Unit, success: (ExamResp) -> Unit) {
        call.enqueue(object : Callback<ExamResp> {
            override fun onResponse(call: Call<ExamResp>, response: Response<ExamResp>) {
                val body = response.body()
                when {
                    // A missing body comes with an HTTP error or an empty reply, so the HTTP
                    // status message is shown.
                    body == null -> fail(response.message())
                    body.status != 0 -> fail(body.message)
                    else -> success(body)
                }
            }

            override fun onFailure(call: Call<ExamResp>, t: Throwable) {
                fail(t.message ?: t.toString())
            }

            private fun fail(message: String) {
                Toast.makeText(this@ExamActivity, message, Toast.LENGTH_SHORT).show()
                failure()
            }
        })
    }
}
