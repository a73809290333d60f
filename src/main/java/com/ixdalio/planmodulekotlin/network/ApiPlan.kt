/*
 * Wraps the server's plan endpoints. Retrofit builds the Plan interface into an implementation
 * once per ApiPlan. Each public method enqueues its call asynchronously with a ListenerCallback
 * that suits the listener kind: a list, a single model, or a bare success or failure. GET
 * endpoints take query parameters; POST endpoints send form-encoded fields.
 */
package com.ixdalio.planmodulekotlin.network

import com.ixdalio.planmodulekotlin.entities.CourseDetailEntity
import com.ixdalio.planmodulekotlin.entities.PlanInfoEntity
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.DataResp
import com.ixdalio.rx.network.callback.ListenerCallback
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The training plan calls of the server.
 */
class ApiPlan {
    /**
     * Each annotated method becomes an HTTP request whose path is resolved against the Retrofit
     * base URL.
     */
    interface Plan {
        @GET("plan/list")
        fun planList(@Query("login_name") loginName: String): Call<DataResp<List<PlanListEntity>>>

        @GET("plan/info")
        fun planInfo(@Query("login_name") loginName: String, @Query("plan_id") planId: String): Call<DataResp<PlanInfoEntity>>

        @GET("plan/unselected")
        fun unselectedCourses(@Query("login_name") loginName: String, @Query("plan_id") planId: String,
                              @Query("required") required: Boolean?, @Query("fee_sort") feeSort: String?,
                              @Query("hour_sort") hourSort: String?, @Query("page") page: Int): Call<DataResp<PlanInfoEntity>>

        @GET("plan/course")
        fun courseInfo(@Query("login_name") loginName: String, @Query("plan_id") planId: String,
                       @Query("course_id") courseId: String): Call<DataResp<CourseDetailEntity>>

        @FormUrlEncoded
        @POST("plan/progress")
        fun saveProgress(@Field("login_name") loginName: String, @Field("plan_id") planId: String, @Field("course_id") courseId: String,
                         @Field("chapter_id") chapterId: String, @Field("location") location: String): Call<DataResp<Any>>

        @FormUrlEncoded
        @POST("plan/add_course")
        fun addCourse(@Field("login_name") loginName: String, @Field("plan_id") planId: String,
                      @Field("course_id") courseId: String): Call<DataResp<Any>>

        @FormUrlEncoded
        @POST("opinion")
        fun opinion(@Field("login_name") loginName: String, @Field("page") page: String, @Field("page_info") pageInfo: String,
                    @Field("content") content: String): Call<DataResp<Any>>
    }

    /**
     * Built with each ApiPlan, and callers in this module create a new ApiPlan per request.
     */
    private val api = Network.createApi(Plan::class.java)

    /**
     * enqueue returns at once, and the list arrives through the listener later.
     */
    fun planList(loginName: String, l: Network.OnResponseListListener<PlanListEntity>) =
            api.planList(loginName).enqueue(ListenerCallback.list(l))

    /**
     * The plain constructor is used for a single-model response.
     */
    fun planInfo(loginName: String, planId: String, l: Network.OnResponseModelListener<PlanInfoEntity>) =
            api.planInfo(loginName, planId).enqueue(ListenerCallback(l))

    /**
     * required: null all, true required, false optional; a sort is "ascend", "descend" or null;
     * offset: the page, from 1, of 10 courses.
     */
    fun unselectedCourses(loginName: String, planId: String, required: Boolean?, feeSort: String?, hourSort: String?,
                          offset: Int, l: Network.OnResponseModelListener<PlanInfoEntity>) =
            api.unselectedCourses(loginName, planId, required, feeSort, hourSort, offset).enqueue(ListenerCallback(l))

    /**
     * Returns the course with its chapters and each chapter's study progress.
     */
    fun courseInfo(loginName: String, planId: String, courseId: String, l: Network.OnResponseModelListener<CourseDetailEntity>) =
            api.courseInfo(loginName, planId, courseId).enqueue(ListenerCallback(l))

    /**
     * location is sent as text. ProgressUtil passes whole seconds, so 93.7 goes as "93".
     */
    fun saveProgress(loginName: String, planId: String, courseId: String, chapterId: String, location: String,
                     l: Network.OnResponseBaseListener) =
            api.saveProgress(loginName, planId, courseId, chapterId, location).enqueue(ListenerCallback.base(l))

    /**
     * The base listener learns only success or failure, with the server's message on failure.
     */
    fun addCourse(loginName: String, planId: String, courseId: String, l: Network.OnResponseBaseListener) =
            api.addCourse(loginName, planId, courseId).enqueue(ListenerCallback.base(l))

    /**
     * Feedback on the page the user is on.
     */
    fun opinion(loginName: String, page: String, pageInfo: String, content: String, l: Network.OnResponseBaseListener) =
            api.opinion(loginName, page, pageInfo, content).enqueue(ListenerCallback.base(l))
}
