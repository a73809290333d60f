package com.ixdalio.rx.network.app

/**
 * The app configuration's lease: saved at savetime (ms), valid for expires seconds.
 */
data class Token(var savetime: Long = 0, val expires: Long = 0)
