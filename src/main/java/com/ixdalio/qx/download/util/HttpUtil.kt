package com.ixdalio.qx.download.util

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object HttpUtil {
    private val executor = Executors.newFixedThreadPool(4)

    /**
     * The shared pool that downloads and other background work run on.
     */
    @JvmStatic
    fun getThreadPoolExecutor(): Executor = executor
}
