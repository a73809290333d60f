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
 * Runs the main looper until condition holds, as the server's answers arrive on other threads.
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
