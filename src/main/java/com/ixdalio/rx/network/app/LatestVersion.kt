package com.ixdalio.rx.network.app

/**
 * The newest version the server offers: its code, name, where to get it and what it brings.
 */
data class LatestVersion(val versionCode: Int = 0, val versionName: String = "", val url: String = "", val description: String = "")
