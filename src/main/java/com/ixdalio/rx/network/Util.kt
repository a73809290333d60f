package com.ixdalio.rx.network

import java.security.MessageDigest

object Util {
    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
