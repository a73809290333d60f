package com.ixdalio.examkit.net

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ExamApi {
    @GET("exam/questions")
    fun questions(@Query("exam_id") examId: String, @Query("login_name") loginName: String): Call<ExamResp>

    /**
     * answers: "questionId:optionIndex" pairs, comma-separated; an unanswered question is left out.
     */
    @FormUrlEncoded
    @POST("exam/submit")
    fun submit(@Field("exam_id") examId: String, @Field("login_name") loginName: String,
               @Field("answers") answers: String): Call<ExamResp>
}

/** A single-choice question; the server keeps the answer. */
class Question(val id: String, val title: String, val options: List<String>)

/** Every answer carries status (0 is success) and message; questions or score as asked. */
class ExamResp(val status: Int = 0, val message: String = "",
               val questions: List<Question> = ArrayList(), val score: Int = 0)
