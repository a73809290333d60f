package com.ixdalio.rx.network.course

/**
 * A row of the user's courses or favourites.
 */
class CourseEntity {
    var id: String? = null
    var name: String? = null
    var imageUrl: String? = null
}
