/*
 * Opens one shared SQLite database, plan.db, through Anko's ManagedSQLiteOpenHelper and creates
 * its progress table on first use. Callers reach it through Context.database. parseOpt and
 * parseList let a plain lambda stand in for Anko's MapRowParser. toVarargArray turns a column map
 * into the pairs Anko's builders take.
 */
package com.ixdalio.planmodulekotlin.extensions

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.ixdalio.planmodulekotlin.entities.LocalProgressTable
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SelectQueryBuilder

/**
 * The plan module's database: the progress not yet uploaded, LocalProgressTable.
 */
class PlanDatabaseOpenHelper private constructor(context: Context) : ManagedSQLiteOpenHelper(context, "plan.db") {

    override fun onCreate(db: SQLiteDatabase) {
        // The columns mirror LocalProgressTable. location is REAL and comes back as a Double,
        // which LocalProgress converts; uploaded is an INTEGER 0 or 1.
        db.execSQL("CREATE TABLE ${LocalProgressTable.TABLE_NAME} (${LocalProgressTable.ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${LocalProgressTable.PLAN_ID} TEXT, ${LocalProgressTable.COURSE_ID} TEXT, ${LocalProgressTable.CHAPTER_ID} TEXT, " +
                "${LocalProgressTable.LOGIN_NAME} TEXT, ${LocalProgressTable.LOCATION} REAL, ${LocalProgressTable.UPLOADED} INTEGER, " +
                "${LocalProgressTable.STATUS} TEXT)")
    }

    /**
     * Does nothing, so no migration runs on a version change.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        private var instance: PlanDatabaseOpenHelper? = null

        /**
         * Synchronized so that two threads cannot each build a helper. The application context is
         * held, so no activity is kept alive.
         */
        @Synchronized
        fun getInstance(context: Context) = instance ?: PlanDatabaseOpenHelper(context.applicationContext).also { instance = it }
    }
}

val Context.database: PlanDatabaseOpenHelper
    get() = PlanDatabaseOpenHelper.getInstance(this)

fun <T : Any> SelectQueryBuilder.parseOpt(parser: (Map<String, Any?>) -> T): T? = parseOpt(object : MapRowParser<T> {
    override fun parseRow(columns: Map<String, Any?>): T = parser(columns)
})

fun <T : Any> SelectQueryBuilder.parseList(parser: (Map<String, Any?>) -> T): List<T> = parseList(object : MapRowParser<T> {
    override fun parseRow(columns: Map<String, Any?>): T = parser(columns)
})

/**
 * Each entry becomes key to value. The unchecked cast changes only the declared type; the values
 * are not checked for null.
 */
@Suppress("UNCHECKED_CAST")
fun <K, V : Any> Map<K, V?>.toVarargArray(): Array<out Pair<K, V>> = map { it.key to it.value }.toTypedArray() as Array<out Pair<K, V>>
