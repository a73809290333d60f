/*
 * Stores course play positions in the SQLite file rx.db. save writes one row per id combination,
 * replacing any earlier row for it. Both lookups return only the newest matching row, judged by
 * rowid. getHelper keeps one helper per application context, so callers share one database
 * connection.
 */
package com.ixdalio.rx.helper

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ixdalio.rx.entity.CourseRecord

/**
 * The played positions of courses, one row per course, package, chapter and section.
 */
class RxDbHelp private constructor(private val app: Context) : SQLiteOpenHelper(app, "rx.db", null, 1) {

    /**
     * The UNIQUE constraint on the four ids is what makes save's CONFLICT_REPLACE overwrite a row.
     * SQLite treats NULLs as distinct in UNIQUE, so records with a null id add new rows instead of
     * replacing old ones.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE (course_id TEXT, course_name TEXT, course_logo TEXT, package_id TEXT, chapter_id TEXT, " +
                "section_id TEXT, course_length TEXT, play_position REAL, play_progress TEXT, create_time TEXT, " +
                "UNIQUE (course_id, package_id, chapter_id, section_id))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Replacing the row gives it a new rowid, so the latest save has the highest.
     */
    fun save(record: CourseRecord) {
        // CONFLICT_REPLACE deletes the clashing row and inserts a fresh one, which moves the
        // record to the end of rowid order.
        writableDatabase.insertWithOnConflict(TABLE, null, ContentValues().apply {
            put("course_id", record.courseId)
            put("course_name", record.courseName)
            put("course_logo", record.courseLogo)
            put("package_id", record.packageId)
            put("chapter_id", record.chapterId)
            put("section_id", record.sectionId)
            put("course_length", record.courseLength)
            put("play_position", record.playPosition)
            put("play_progress", record.playProgress)
            put("create_time", record.create_time)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The course's last saved record.
     */
    fun getRecordById(courseId: String, packageId: String): CourseRecord? =
            query("course_id = ? AND package_id = ?", courseId, packageId)

    /**
     * Matches one exact section of a package, again newest first.
     */
    fun getCourseRecordByCourseIdChapterIdSectionId(courseId: String, chapterId: String, sectionId: String, packageId: String): CourseRecord? =
            query("course_id = ? AND chapter_id = ? AND section_id = ? AND package_id = ?", courseId, chapterId, sectionId, packageId)

    /**
     * Deletes every row but keeps the table.
     */
    fun clear() {
        writableDatabase.delete(TABLE, null, null)
    }

    /**
     * Sorts by rowid descending and takes one row, so no match gives null. For example, saving
     * section A and then section B of one course makes getRecordById return B.
     */
    private fun query(selection: String, vararg args: String): CourseRecord? =
            readableDatabase.query(TABLE, null, selection, arrayOf(*args), null, null, "rowid DESC", "1").use { cursor ->
                if (!cursor.moveToFirst()) null else CourseRecord().apply {
                    courseId = text(cursor, "course_id")
                    courseName = text(cursor, "course_name")
                    courseLogo = text(cursor, "course_logo")
                    // Null id, length and time columns become "". Name, logo and progress may stay
                    // null.
                    packageId = text(cursor, "package_id") ?: ""
                    chapterId = text(cursor, "chapter_id") ?: ""
                    sectionId = text(cursor, "section_id") ?: ""
                    courseLength = text(cursor, "course_length") ?: ""
                    // play_position is REAL and is read back as a Float.
                    playPosition = cursor.getFloat(cursor.getColumnIndexOrThrow("play_position"))
                    playProgress = text(cursor, "play_progress")
                    create_time = text(cursor, "create_time") ?: ""
                }
            }

    /**
     * getColumnIndexOrThrow throws if a column is missing, rather than returning -1.
     */
    private fun text(cursor: Cursor, column: String): String? = cursor.getString(cursor.getColumnIndexOrThrow(column))

    companion object {
        private const val TABLE = "course_record"

        // getHelper, under the companion's lock, reuses this helper only while its app is the
        // caller's application context; otherwise it builds and stores a new one.
        private var helper: RxDbHelp? = null

        /**
         * One helper per application.
         */
        @Synchronized
        fun getHelper(context: Context): RxDbHelp =
                helper?.takeIf { it.app == context.applicationContext } ?: RxDbHelp(context.applicationContext).also { helper = it }
    }
}
