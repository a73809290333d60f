package com.ixdalio.rx.message

import android.content.Context
import android.content.Intent
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * Opens what a push message's custom content names: {"type":"course","id":...,"title":...} a
 * course, any other type the messages of that category ({"type":"notice","title":"通知公告"}).
 */
object MessageDispatcher {

    fun notificationMessage(context: Context, content: String?) {
        val json = try {
            JSONObject(content ?: return)
        } catch (e: JSONException) {
            return
        }
        val type = json.optString("type")
        val intent = if (type == "course") {
            Intent(context, TaoCourseInfoActivity::class.java).putExtra("course_id", json.optString("id"))
                .putExtra("title", json.optString("title")).putExtra("from", "push")
        } else {
            Intent(context, MessageListActivity::class.java).putExtra("TITLE", json.optString("title")).putExtra("TYPE", type)
        }
        context.startActivity(intent)
    }
}
