package com.ixdalio.planmodulekotlin.entities

/**
 * A chapter's progress kept on the device until the server has it; a row of LocalProgressTable.
 */
class LocalProgress(val map: HashMap<String, Any?>) {

    constructor() : this(HashMap())

    var _id: Long by map
    var plan_id: String by map
    var course_id: String by map
    var chapter_id: String by map
    var login_name: String by map
    var status: String by map

    /** SQLite gives it back as a Double. */
    var location: Float
        get() = (map["location"] as Number).toFloat()
        set(value) {
            map["location"] = value
        }

    /** SQLite keeps it as 0 or 1. */
    var uploaded: Boolean
        get() = map["uploaded"] == true || (map["uploaded"] as? Number)?.toInt() == 1
        set(value) {
            map["uploaded"] = value
        }
}

object LocalProgressTable {
    const val TABLE_NAME = "LocalProgress"
    const val ID = "_id"
    const val PLAN_ID = "plan_id"
    const val COURSE_ID = "course_id"
    const val CHAPTER_ID = "chapter_id"
    const val LOGIN_NAME = "login_name"
    const val LOCATION = "location"
    const val UPLOADED = "uploaded"
    const val STATUS = "status"
}
