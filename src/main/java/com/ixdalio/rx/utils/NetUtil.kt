/*
 * Answers connectivity questions from the system ConnectivityManager's active network.
 */
package com.ixdalio.rx.utils

import android.content.Context
import android.net.ConnectivityManager

object NetUtil {

    /**
     * Whether a network is connected.
     */
    fun isNetworkAvalibleService(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives false rather than an error.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun isWifi(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Also false with no active network; every other type, mobile included, is false.
        return manager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
    }
}
