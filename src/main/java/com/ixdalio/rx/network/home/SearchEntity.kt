package com.ixdalio.rx.network.home

/**
 * A global search result, or a stored search word; typeTitle is the header the app shows it under.
 */
class SearchEntity {
    var id: String? = null
    var title: String = ""
    var image: String? = null
    var typeTitle: String? = null
}
