/*
 * Keeps a queue of video downloads in download.db and runs one at a time through startNext. init
 * must come first, because context and db are lateinit. add stores an item and calls startNext,
 * which takes the first waiting row and runs start on HttpUtil's pool. Each time start ends
 * without having been stopped, it calls startNext again, so the queue drains on its own. running
 * and call are touched only under this object's lock. Status 1 is waiting, 2 downloading, 3 done
 * and -1 failed.
 */
package com.ixdalio.qx.download

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.ixdalio.qx.download.entity.DownloadItem
import com.ixdalio.qx.download.util.HttpUtil
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Downloads chapter videos one at a time into app storage. The items live in SQLite, so their
 * state survives a restart; the app's screens hear of progress and ends through broadcasts.
 */
object Download {
    /**
     * In-progress broadcasts come at most every 300 ms while bytes arrive. The finished broadcast
     * comes once at the end of each start, including failures and stops.
     */
    const val DOWNLOAD_IN_PROGRESS_ACTION = "DOWNLOAD_IN_PROGRESS_ACTION"
    const val DOWNLOAD_FINISHED_ACTION = "DOWNLOAD_FINISHED_ACTION"

    private lateinit var context: Context
    private lateinit var db: DownloadDatabase
    /**
     * One client shared by every download.
     */
    private val client = OkHttpClient()

    // The item being downloaded (or about to be) and its request; guarded by this object.
    private var running: DownloadItem? = null
    private var call: Call? = null

    fun init(context: Context) {
        this.context = context.applicationContext
        db = DownloadDatabase(this.context)
    }

    /**
     * Stores a new item and starts it when nothing else downloads. False when the chapter is
     * already stored, its address is no http(s) URL or storing fails.
     */
    fun add(item: DownloadItem): Boolean {
        // HttpUrl.parse returns null for anything but an http or https URL, so a null address or
        // another scheme is refused before anything is stored.
        if (HttpUrl.parse(item.download_url ?: "") == null) {
            return false
        }
        // Falls back to internal storage when external storage is unavailable.
        val dir = context.getExternalFilesDir("download") ?: File(context.filesDir, "download")
        // The last path segment, without any query string.
        val name = Uri.parse(item.download_url ?: "").lastPathSegment ?: "video"
        // The plan, course and chapter ids prefix the name, so chapters whose files share a name
        // get separate files.
        item.location = File(dir, "${item.pland_id}_${item.course_id}_${item.chapter_id}_$name").path
        // insert returns -1 on failure, including the UNIQUE conflict when this chapter is already
        // stored.
        if (db.writableDatabase.insert(TABLE, null, values(item)) == -1L) {
            return false
        }
        // Does nothing while another item runs. Otherwise it starts the oldest row with status 1,
        // which need not be this item.
        startNext()
        return true
    }

    /**
     * Downloads item on the calling thread, after stopping any other download. It resumes from the
     * bytes already in its file.
     */
    fun start(item: DownloadItem) {
        val file = File(item.location ?: return)
        val call = synchronized(this) {
            // Called under the same lock, so the old item is stored as waiting before this one
            // becomes running.
            stop()
            running = item
            item.status = 2
            update(item)
            val request = Request.Builder().url(item.download_url!!)
            // A partial file resumes: 5,000 bytes on disk sends "Range: bytes=5000-".
            if (file.length() > 0) {
                request.header("Range", "bytes=${file.length()}-")
            }
            // Kept in the field so that stop() can cancel it from another thread.
            client.newCall(request.build()).also { call = it }
        }
        var status = -1
        try {
            // execute blocks, so start cannot run on the main thread, where Android refuses
            // network calls.
            call.execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    throw IOException("HTTP ${response.code()}")
                }
                // A server that ignores the range sends the whole file again.
                val append = response.code() == 206
                // With 206 the count starts at the bytes on disk; otherwise it starts at 0 and the
                // file is rewritten.
                item.download_size = if (append) file.length() else 0
                // contentLength is -1 when the server gives no length, and total_size is then -1.
                // Otherwise 5,000 bytes on disk plus 20,000 remaining gives 25,000.
                item.total_size = if (body.contentLength() < 0) -1 else item.download_size + body.contentLength()
                file.parentFile?.mkdirs()
                // append false truncates the file before writing.
                FileOutputStream(file, append).use { out ->
                    val input = body.byteStream()
                    val buffer = ByteArray(8192)
                    var shown = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        item.download_size += n
                        // Database writes and broadcasts happen at most once per 300 ms. shown
                        // starts at 0, so the first chunk reports at once.
                        if (System.currentTimeMillis() - shown >= 300) {
                            shown = System.currentTimeMillis()
                            synchronized(this) {
                                // After stop(), the item is no longer running, so it is not
                                // rewritten as downloading.
                                if (running === item) update(item)
                            }
                            broadcast(DOWNLOAD_IN_PROGRESS_ACTION)
                        }
                    }
                }
            }
            // Reached only when the stream ended without an exception.
            status = 3
        } catch (e: Exception) {
            // A cancel by stop() also surfaces here as an exception; only other failures are
            // printed.
            if (!call.isCanceled) {
                e.printStackTrace()
            }
        }
        // A failed item keeps status -1 and the queue moves on to the next one.
        val stopped = synchronized(this) {
            // stop() has already stored a stopped item as waiting.
            if (!call.isCanceled) {
                item.status = status
                running = null
                update(item)
            }
            call.isCanceled
        }
        broadcast(DOWNLOAD_FINISHED_ACTION)
        // After a stop, the queue is not advanced from here.
        if (!stopped) {
            startNext()
        }
    }

    /**
     * Stops the running download; it stays waiting with the bytes it has.
     */
    @Synchronized
    fun stop() {
        val item = running ?: return
        // Cancelling makes execute or read throw in start's thread, which then sees isCanceled.
        call?.cancel()
        call = null
        running = null
        // Back in the queue, and the bytes stay on disk for a ranged resume.
        item.status = 1
        update(item)
    }

    /**
     * At app start, items that a killed process left downloading go back to waiting.
     */
    @Synchronized
    fun reset() {
        // Skipped while a download runs in this process, so its row is left as downloading.
        if (running == null) {
            db.writableDatabase.update(TABLE, ContentValues().apply { put("status", 1) }, "status = ?", arrayOf("2"))
        }
    }

    fun getDownloadItemsByGroupAndType(group: String, type: String?): List<DownloadItem> {
        return if (type == null) {
            query("group_title = ?", group)
        } else {
            query("group_title = ? AND type = ?", group, type)
        }
    }

    /**
     * Starts the first waiting item on the pool when nothing downloads.
     */
    @Synchronized
    private fun startNext() {
        if (running != null) {
            return
        }
        // running is set now, under the lock, so another startNext before the pool task runs does
        // not start a second item.
        val next = query("status = ?", "1").firstOrNull() ?: return
        running = next
        // Runs on the pool because start blocks on the network.
        HttpUtil.getThreadPoolExecutor().execute {
            // A stop() before this runs leaves the item waiting.
            if (synchronized(this) { running === next }) {
                start(next)
            }
        }
    }

    @Synchronized
    private fun update(item: DownloadItem) {
        // Only the progress columns change. The row is found by the plan, course and chapter ids,
        // the same triple the UNIQUE constraint covers.
        db.writableDatabase.update(TABLE, ContentValues().apply {
            put("status", item.status)
            put("total_size", item.total_size)
            put("download_size", item.download_size)
        }, "pland_id = ? AND course_id = ? AND chapter_id = ?", arrayOf(item.pland_id ?: "", item.course_id ?: "", item.chapter_id ?: ""))
    }

    private fun broadcast(action: String) {
        // setPackage limits delivery to this app's receivers; no extras are attached.
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
    }

    private fun query(selection: String, vararg args: String): ArrayList<DownloadItem> {
        val items = ArrayList<DownloadItem>()
        // Ordered by rowid, so startNext gets waiting items in insertion order.
        db.readableDatabase.query(TABLE, null, selection, arrayOf(*args), null, null, "rowid").use { cursor ->
            while (cursor.moveToNext()) {
                items.add(DownloadItem().apply {
                    status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                    title = text(cursor, "title")
                    total_size = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"))
                    download_size = cursor.getLong(cursor.getColumnIndexOrThrow("download_size"))
                    location = text(cursor, "location")
                    group_title = text(cursor, "group_title")
                    img = text(cursor, "img")
                    type = text(cursor, "type")
                    download_url = text(cursor, "download_url")
                    pland_id = text(cursor, "pland_id")
                    course_id = text(cursor, "course_id")
                    chapter_id = text(cursor, "chapter_id")
                })
            }
        }
        return items
    }

    /**
     * Returns null for a SQL NULL.
     */
    private fun text(cursor: Cursor, column: String): String? = cursor.getString(cursor.getColumnIndexOrThrow(column))

    private fun values(item: DownloadItem) = ContentValues().apply {
        put("status", item.status)
        put("title", item.title)
        put("total_size", item.total_size)
        put("download_size", item.download_size)
        put("location", item.location)
        put("group_title", item.group_title)
        put("img", item.img)
        put("type", item.type)
        put("download_url", item.download_url)
        put("pland_id", item.pland_id)
        put("course_id", item.course_id)
        put("chapter_id", item.chapter_id)
    }

    private const val TABLE = "download_item"

    /**
     * Version 1 with an empty onUpgrade, so no migration runs.
     */
    private class DownloadDatabase(context: Context) : SQLiteOpenHelper(context, "download.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // The UNIQUE triple is what makes add refuse the same chapter twice.
            db.execSQL("CREATE TABLE $TABLE (status INTEGER, title TEXT, total_size INTEGER, download_size INTEGER, " +
                    "location TEXT, group_title TEXT, img TEXT, type TEXT, download_url TEXT, pland_id TEXT, course_id TEXT, " +
                    "chapter_id TEXT, UNIQUE (pland_id, course_id, chapter_id))")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }
}
