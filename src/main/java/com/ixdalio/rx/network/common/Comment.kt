/*
 * Models a comment and its nested author; the defaults let either be built with any field left
 * out.
 */
package com.ixdalio.rx.network.common

/**
 * create_time "yyyy-MM-dd HH:mm:ss".
 */
data class Comment(val id: String = "", val content: String? = null, val create_time: String? = null, val author: Author? = null) {

    data class Author(val avatar_url: String? = null, val name: String? = null, val login_name: String? = null)
}
