/*
 * Reports page display times, events and log-ins to the server's analytics endpoints. onResume
 * stamps a page's start on the monotonic clock, and onPuase removes that stamp and posts the
 * elapsed milliseconds, so the two pair up by the same page string. Every report is
 * fire-and-forget: send queues the call and ignores both its answer and its failure.
 */
package com.ixdalio.rx.rongxueanalytics

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.View
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.RxCallback
import com.ixdalio.rx.utils.UserManager
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The app's own analytics: how long each page was shown, events and log-ins, reported to the
 * server.
 */
object RXAnalyties {
    interface Analytics {
        @FormUrlEncoded
        @POST("analytics/page")
        fun page(@Field("page") page: String, @Field("duration") duration: Long, @Field("login_name") loginName: String): Call<ResponseBody>

        @FormUrlEncoded
        @POST("analytics/event")
        fun event(@Field("event") event: String, @Field("page") page: String, @Field("login_name") loginName: String): Call<ResponseBody>

        @FormUrlEncoded
        @POST("analytics/login")
        fun login(@Field("login_name") loginName: String): Call<ResponseBody>
    }

    /**
     * Keyed by page string, so a page resumed twice before pausing keeps only the later start;
     * this one plain HashMap is shared by every caller.
     */
    private val pageStarts = HashMap<String, Long>()

    fun onResume(activity: Activity?, page: String) {
        pageStarts[page] = SystemClock.elapsedRealtime()
    }

    /**
     * Ends the page that onResume started and reports how long it was shown (ms).
     */
    fun onPuase(activity: Activity?, page: String) {
        // A pause with no matching resume sends nothing.
        val start = pageStarts.remove(page) ?: return
        // For example, a page resumed at 5000 ms and paused at 12500 ms reports a duration of
        // 7500.
        send(Network.createApi(Analytics::class.java).page(page, SystemClock.elapsedRealtime() - start,
                activity?.let { UserManager.getLoginName(it) } ?: ""))
    }

    fun onEvent(activity: Activity, view: View?, event: String) {
        // The page sent is the activity's simple class name; the view argument is not sent.
        send(Network.createApi(Analytics::class.java).event(event, activity.javaClass.simpleName, UserManager.getLoginName(activity)))
    }

    fun onEvent(activity: Activity, event: String) = onEvent(activity, null, event)

    /**
     * An empty login name reports a log-out.
     */
    fun onLogIn(context: Context, loginName: String) {
        send(Network.createApi(Analytics::class.java).login(loginName))
    }

    private fun send(call: Call<ResponseBody>) {
        call.enqueue(object : RxCallback<ResponseBody>() {
            override fun onResponse(model: ResponseBody) {
            }

            override fun onFailure(errorCode: Int, message: String) {
            }
        })
    }
}
