/*
 * Wraps the server's course calls. The Course interface maps each call to a GET query or a
 * form-encoded POST. Each ApiCourse method builds that interface through Network.createApi,
 * enqueues the call and hands the answer to a Network listener through ListenerCallback: lists
 * through ListenerCallback.list, single models through the plain constructor and bare
 * acknowledgements through ListenerCallback.base. sectionInfo, saveProgress, submitPlayStatus and
 * takeStart all take a section id and together serve the watching of a section: its video and
 * check times, the position reached, the seconds watched and the start of a face check.
 */
package com.ixdalio.rx.network.course

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.DataResp
import com.ixdalio.rx.network.callback.ListenerCallback
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

object ApiCourse {
    interface Course {
        /**
         * encoded = true makes Retrofit put from into the URL unchanged, so a raw & or space in it
         * would split or break the query.
         */
        @GET("course/info")
        fun info(@Query("login_name") loginName: String, @Query("course_id") courseId: String, @Query("package_id") packageId: String,
                 @Query(value = "from", encoded = true) from: String): Call<DataResp<CourseInfoModel.CourseModel>>

        @GET("course/category")
        fun category(@Query("login_name") loginName: String): Call<DataResp<List<CourseCategoryModel.ListModel>>>

        /**
         * Retrofit only drops null query values, so blank filters, such as the empty-string
         * defaults of RequestCourseListQueryParameter, are still sent as "word=" and so on.
         */
        @GET("course/list")
        fun list(@Query("login_name") loginName: String, @Query("category_id") categoryId: String, @Query("word") word: String,
                 @Query("is_package") isPackage: String, @Query("page") page: Int): Call<DataResp<List<CourseListModel.ListModel>>>

        /**
         * The answer's data is a String; addFreeGoods passes it to the listener and turns null
         * into "".
         */
        @FormUrlEncoded
        @POST("course/join")
        fun addFreeGoods(@Field("login_name") loginName: String, @Field("user_id") userId: String,
                         @Field("course_id") courseId: String): Call<DataResp<String>>

        @FormUrlEncoded
        @POST("course/progress")
        fun saveProgress(@Field("login_name") loginName: String, @Field("course_id") courseId: String, @Field("section_id") sectionId: String,
                         @Field("package_id") packageId: String, @Field("play_position") playPosition: Int,
                         @Field("start_time") startTime: String): Call<DataResp<Any>>

        @GET("course/section")
        fun sectionInfo(@Query("course_id") courseId: String, @Query("section_id") sectionId: String): Call<DataResp<SectionInfoModel>>

        /**
         * Unlike saveProgress, this sends no login name or course id; the section and package ids
         * alone say what the seconds belong to.
         */
        @FormUrlEncoded
        @POST("course/study_time")
        fun submitPlayStatus(@Field("section_id") sectionId: String, @Field("package_id") packageId: String,
                             @Field("study_time") studyTime: Int): Call<DataResp<Any>>

        @FormUrlEncoded
        @POST("course/take_start")
        fun takeStart(@Field("course_id") courseId: String, @Field("section_id") sectionId: String,
                      @Field("package_id") packageId: String, @Field("study_id") studyId: String?): Call<DataResp<Any>>
    }

    /**
     * A getter with no backing field: each wrapper below asks Network.createApi for the interface
     * again when it runs.
     */
    private val api: Course
        get() = Network.createApi(Course::class.java)

    /**
     * The category tree.
     */
    fun category(loginName: String, l: Network.OnResponseListListener<CourseCategoryModel.ListModel>) =
            api.category(loginName).enqueue(ListenerCallback.list(l))

    /**
     * Reads the filters and page from q when called. Because page has a private setter, a caller
     * moves through pages with q.firstPage() or q.nextPage() and then calls list again.
     */
    fun list(q: RequestCourseListQueryParameter, l: Network.OnResponseListListener<CourseListModel.ListModel>) =
            api.list(q.loginName, q.categoryId, q.word, q.isPackage, q.page).enqueue(ListenerCallback.list(l))

    /**
     * from: where the user came from, already URL-encoded.
     */
    fun info(loginName: String, courseId: String, packageId: String, from: String, l: Network.OnResponseModelListener<CourseInfoModel.CourseModel>) =
            api.info(loginName, courseId, packageId, from).enqueue(ListenerCallback(l))

    /**
     * Joins a free course; success hands on the server's words.
     */
    fun addFreeGoods(loginName: String, userId: String, courseId: String, l: Network.OnResponseStringListener) =
            api.addFreeGoods(loginName, userId, courseId).enqueue(ListenerCallback<String>({ l.onSuccess(it ?: "") }, l::onFailure, l::onError))

    /**
     * playPosition in seconds; startTime "yyyy-MM-dd HH:mm:ss", when this watch began.
     */
    fun saveProgress(loginName: String, courseId: String, sectionId: String, packageId: String, playPosition: Int, startTime: String,
                     l: Network.OnResponseBaseListener) =
            api.saveProgress(loginName, courseId, sectionId, packageId, playPosition, startTime).enqueue(ListenerCallback.base(l))

    /**
     * The request names only the course and the section; no login name goes with it.
     */
    fun sectionInfo(courseId: String, sectionId: String, l: Network.OnResponseModelListener<SectionInfoModel>) =
            api.sectionInfo(courseId, sectionId).enqueue(ListenerCallback(l))

    /**
     * Reports studyTime seconds watched of a section; a failure stops the playing.
     */
    fun submitPlayStatus(sectionId: String, packageId: String, studyTime: Int, l: Network.OnResponseBaseListener) =
            api.submitPlayStatus(sectionId, packageId, studyTime).enqueue(ListenerCallback.base(l))

    /**
     * Opens a face check of the section being studied.
     */
    fun takeStart(courseId: String, sectionId: String, packageId: String, studyId: String?, l: Network.OnResponseBaseListener) =
            api.takeStart(courseId, sectionId, packageId, studyId).enqueue(ListenerCallback.base(l))
}
