/*
 * Opens this screen on one of the platform's agreements. Each public helper passes a type key and
 * a fixed toolbar title to open, which builds the address from Network.getH5Url(), the protocol
 * page path and the type as a query parameter. Because Title is always set, WebActivity keeps that
 * title and ignores the page's own.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import com.ixdalio.rx.network.Network

/**
 * The platform's agreements, served as H5 pages.
 */
class ProtocolActivity : WebActivity() {

    companion object {

        fun serviceProtocol(context: Context) = open(context, "service", "服务协议")

        fun privateProtocol(context: Context) = open(context, "private", "隐私政策")

        fun registerProtocol(context: Context) = open(context, "register", "注册协议")

        fun authorizeProtocol(context: Context) = open(context, "authorize", "授权协议")

        private fun open(context: Context, type: String, title: String) {
            context.startActivity(Intent(context, ProtocolActivity::class.java)
                    .putExtra("Url", "${Network.getH5Url()}/h5/app/protocol.html?type=$type")
                    .putExtra("Title", title))
        }
    }
}
