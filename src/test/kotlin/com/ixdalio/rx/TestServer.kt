package com.ixdalio.rx

import android.os.Looper
import com.bumptech.glide.Glide
import com.ixdalio.rx.network.Network
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import server.PlatformServer

/**
 * One server replacement for the whole run; use() points the app's settings at it.
 */
object TestServer {
    val server: PlatformServer by lazy { PlatformServer.start(0) }

    fun use(): PlatformServer {
        Network.baseUrl = "http://127.0.0.1:${server.port()}/"
        Network.h5Url = "http://127.0.0.1:${server.port()}"
        return server
    }
}

/**
 * Runs the main looper, its clock and so its layout passes until condition holds, as the server's
 * answers arrive on other threads.
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/**
 * Runs the main looper until every request that the app has sent is answered and its answer
 * handled. Retrofit posts each answer to the main looper, so one still on its way when a case
 * ends would run in a later case, even before that case's application exists.
 */
fun awaitAnswers() {
    // Network's one Retrofit, private to it: the dispatcher of its client counts the calls out.
    val retrofit = Network::class.java.getDeclaredField("retrofit").apply { isAccessible = true }
    fun calls() = (retrofit.get(null) as Retrofit?)?.let { (it.callFactory() as OkHttpClient).dispatcher() }
    waitUntil { (calls()?.run { runningCallsCount() + queuedCallsCount() } ?: 0) == 0 && shadowOf(Looper.getMainLooper()).isIdle }
}

/**
 * A case ends once the answers to its requests have been handled (see awaitAnswers()), and its
 * images with them: Glide's tearDown ends its loads and its executors before the next case.
 */
class Answered : ExternalResource() {
    override fun after() {
        awaitAnswers()
        Glide.tearDown()
    }
}

/**
 * Signs a user in as the login screen leaves it: stored, and named in every request.
 */
fun signIn(loginName: String, internal: Boolean = true) {
    com.ixdalio.rx.utils.UserManager.setUser(org.robolectric.RuntimeEnvironment.getApplication(),
            com.ixdalio.rx.network.user.UserModel.UserInfoModel(id = "u-$loginName", loginName = loginName, isInternal = internal))
    Network.getNetworkConfig().setDefaultArgs { hashMapOf("user_id" to "u-$loginName", "userId" to "u-$loginName", "webPlatformId" to "37") }
}

/**
 * The view of a list's row once the list has laid it out.
 */
fun androidx.recyclerview.widget.RecyclerView.row(position: Int): android.view.View {
    waitUntil { findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!.itemView
}
