/*
 * Sends chapter progress saved on the device to the server, depending on the network type.
 * dealwifi is the entry point. On Wi-Fi it hides the mobile-data notice and calls checkProgress.
 * checkProgress reads this user's rows whose uploaded flag is still false from plan.db and posts
 * each one. A row is flagged only in the success callback, so a failed send stays pending until
 * the next check.
 */
package com.ixdalio.planmodulekotlin.utils

import android.app.Activity
import android.content.Context
import android.view.View
import com.ixdalio.planmodulekotlin.entities.LocalProgress
import com.ixdalio.planmodulekotlin.entities.LocalProgressTable
import com.ixdalio.planmodulekotlin.extensions.database
import com.ixdalio.planmodulekotlin.extensions.parseList
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.NetUtil
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

object ProgressUtil {

    /**
     * Uploads the user's progress rows that the server doesn't have yet, marking each uploaded
     * once the server has it.
     */
    fun checkProgress(context: Context, loginName: String) {
        // Assigned inside use so the rows are read while the database is open.
        var rows: List<LocalProgress> = emptyList()
        context.database.use {
            rows = select(LocalProgressTable.TABLE_NAME)
                    .whereArgs("${LocalProgressTable.LOGIN_NAME} = {login} and ${LocalProgressTable.UPLOADED} = {uploaded}",
                            "login" to loginName, "uploaded" to false)
                    .parseList { LocalProgress(HashMap(it)) }
        }
        // One request per row, all issued together with no waiting, so the responses may arrive in
        // any order.
        for (row in rows) {
            // toInt truncates: 93.7 seconds is sent as "93".
            ApiPlan().saveProgress(loginName, row.plan_id, row.course_id, row.chapter_id, row.location.toInt().toString(),
                    object : Network.OnResponseBaseListener {
                        override fun onSuccess() {
                            context.database.use {
                                // Matched by _id, so only the row that was sent is flagged, even
                                // when other rows exist for the same chapter.
                                update(LocalProgressTable.TABLE_NAME, LocalProgressTable.UPLOADED to true)
                                        .whereArgs("${LocalProgressTable.ID} = {id}", "id" to row._id).exec()
                            }
                        }

                        // The row keeps uploaded = false and is sent again on the next check.
                        override fun onFailure(status: Int, message: String) {
                        }
                    })
        }
    }

    /**
     * Off Wi-Fi the notice shows that videos use mobile data; on Wi-Fi it hides, and the progress
     * left on the device is uploaded.
     */
    fun dealwifi(view: View, activity: Activity, loginName: String) {
        if (NetUtil.isWifi(activity)) {
            view.visibility = View.GONE
            checkProgress(activity, loginName)
        } else {
            view.visibility = View.VISIBLE
        }
    }
}
