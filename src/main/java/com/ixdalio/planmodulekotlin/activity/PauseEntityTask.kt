package com.ixdalio.planmodulekotlin.activity

import com.ixdalio.qx.download.Download

/**
 * Pauses the running download, then does its work on the same thread.
 */
abstract class PauseEntityTask : Runnable {

    override fun run() {
        Download.stop()
        doInCurrentThread()
    }

    abstract fun doInCurrentThread()
}
