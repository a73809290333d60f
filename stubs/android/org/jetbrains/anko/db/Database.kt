/*
 * Stand-in for the members of Anko SQLite (org.jetbrains.anko.db) that the app calls: no registry
 * here serves Anko, so this is a small replacement over the platform's SQLite. whereArgs binds its
 * {name} arguments as SQL parameters.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory? = null, version: Int = 1) :
        SQLiteOpenHelper(ctx, name, factory, version) {

    /**
     * Anko's use returns the block's result and closes the database once the last open use ends;
     * this one returns Unit and leaves the writable database open.
     */
    @Synchronized
    fun use(f: SQLiteDatabase.() -> Unit) = writableDatabase.f()
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
        insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.select(tableName: String) = SelectQueryBuilder(this, tableName)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

/**
 * A where clause whose {name} placeholders become ? with the named values bound in order.
 */
open class WhereQuery {
    protected var where: String? = null
    protected var whereValues: Array<String> = emptyArray()

    protected fun bind(select: String, args: Array<out Pair<String, Any>>) {
        val named = args.toMap()
        val values = ArrayList<String>()
        where = Regex("\\{(\\w+)\\}").replace(select) {
            val value = named[it.groupValues[1]] ?: throw IllegalStateException("Can't find a value for ${it.value}")
            values.add(if (value is Boolean) (if (value) "1" else "0") else value.toString())
            "?"
        }
        whereValues = values.toTypedArray()
    }
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) : WhereQuery() {

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder = apply { bind(select, args) }

    fun <T : Any> parseOpt(parser: MapRowParser<T>): T? {
        val rows = parseList(parser)
        // Anko throws SQLiteException here; this stub reads every row first and then throws
        // IllegalStateException.
        if (rows.size > 1) throw IllegalStateException("parseOpt accepts only cursors with one row or none")
        return rows.firstOrNull()
    }

    fun <T : Any> parseList(parser: MapRowParser<T>): List<T> =
            db.query(tableName, null, where, whereValues, null, null, null).use { cursor ->
                val rows = ArrayList<T>()
                while (cursor.moveToNext()) {
                    rows.add(parser.parseRow((0 until cursor.columnCount).associate { cursor.getColumnName(it) to cursor.value(it) }))
                }
                rows
            }

    private fun Cursor.value(index: Int): Any? = when (getType(index)) {
        Cursor.FIELD_TYPE_INTEGER -> getLong(index)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(index)
        Cursor.FIELD_TYPE_STRING -> getString(index)
        Cursor.FIELD_TYPE_BLOB -> getBlob(index)
        else -> null
    }
}

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val tableName: String, private val values: Array<out Pair<String, Any?>>) : WhereQuery() {

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder = apply { bind(select, args) }

    fun exec(): Int = db.update(tableName, values.toContentValues(), where, whereValues)
}

private fun Array<out Pair<String, Any?>>.toContentValues() = ContentValues().apply {
    for ((key, value) in this@toContentValues) {
        when (value) {
            null -> putNull(key)
            is Boolean -> put(key, value)
            is Int -> put(key, value)
            is Long -> put(key, value)
            is Float -> put(key, value)
            is Double -> put(key, value)
            is ByteArray -> put(key, value)
            else -> put(key, value.toString())
        }
    }
}
