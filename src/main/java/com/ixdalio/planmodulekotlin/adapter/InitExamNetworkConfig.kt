package com.ixdalio.planmodulekotlin.adapter

import com.ixdalio.examkit.net.NetworkConfig
import com.ixdalio.rx.network.Network

/**
 * The exam module's config for one user; the base URL is the app's setting, read at each request.
 */
class InitExamNetworkConfig(override val loginName: String) : NetworkConfig {
    override val baseUrl: String
        get() = Network.baseUrl
}
