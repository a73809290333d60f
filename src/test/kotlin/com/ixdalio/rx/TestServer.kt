package com.ixdalio.rx

import android.os.Looper
import com.ixdalio.rx.network.Network
import org.robolectric.Shadows.shadowOf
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
 * Runs the main looper for half a second, so that answers still on their way are handled.
 */
fun idleAWhile() {
    val end = System.currentTimeMillis() + 500
    waitUntil { System.currentTimeMillis() >= end }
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
