package com.ixdalio.rx.network.message

import com.ixdalio.qx.R

/**
 * A category of the message centre: its latest message (content, time), how many messages it
 * holds and how many of them the user has not read.
 */
data class MessageCategoryModel(
    val title: String = "",
    val content: String? = null,
    val time: String = "",
    val count: Int = 0,
    val newCount: Int = 0,
    val type: String = ""
) {
    /** The category's icon, chosen by its type. */
    val iconResId: Int
        get() = if (type == "study") R.drawable.message_study else R.drawable.message_notice

    /** The title, with the time of the latest message after it. */
    fun getShowTitle(): CharSequence = if (time.isEmpty()) title else "$title  $time"
}

/**
 * One message of a category; read tells whether the user has read it.
 */
data class MessageModel(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val time: String = "",
    val read: Boolean = false
)
