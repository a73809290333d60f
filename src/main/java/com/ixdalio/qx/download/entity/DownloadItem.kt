package com.ixdalio.qx.download.entity

/**
 * One chapter video stored for offline use. Status: -1 failed, 0 none, 1 waiting, 2 downloading,
 * 3 done; location is the local file.
 */
class DownloadItem {
    var status: Int? = 0
    var title: String? = null
    var total_size: Long = 0
    var download_size: Long = 0
    var location: String? = null
    var group_title: String? = null
    var img: String? = null
    var type: String? = null
    var download_url: String? = null
    var pland_id: String? = null
    var course_id: String? = null
    var chapter_id: String? = null
}
