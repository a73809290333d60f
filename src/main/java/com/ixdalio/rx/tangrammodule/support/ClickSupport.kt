/*
 * Tangram click handler that, for each click, reads the cell's business model and hands it to the
 * ClickListener. It then routes the "refresh" and "switch_tab" actions into the CardLoadSupport
 * emitters, and the other listed actions do nothing here. Any exception along the way, including
 * one from the listener, ends handling and shows a short toast.
 */
package com.ixdalio.rx.tangrammodule.support

import android.view.View
import android.widget.Toast

import com.ixdalio.rx.tangrammodule.ClickListener
import com.ixdalio.rx.tangrammodule.helper.EventHelper
import com.tmall.wireless.tangram.structure.BaseCell
import com.tmall.wireless.tangram.support.SimpleClickSupport
import com.tmall.wireless.tangram.support.async.CardLoadSupport

class ClickSupport(l: ClickListener, cardLoadSupport: CardLoadSupport) : SimpleClickSupport() {
    var listener: ClickListener? = l
    private var cardLoadSupport: CardLoadSupport? = cardLoadSupport

    override fun defaultClick(targetView: View, cell: BaseCell<*>, eventType: Int) {
        super.defaultClick(targetView, cell, eventType)
        try {
            // 取出cell的业务数据
            val businessModel = EventHelper.getBusinessModel(cell)
            // 业务点击事件
            if (listener != null) {
                // The listener runs first, so it sees every click even when the action is null or
                // unknown. The action is matched ignoring case, and a null action throws and ends
                // in the toast. "refresh" sends the cell's parent card, which must not be null,
                // and "switch_tab" sends the cell itself.
                listener!!.onClick(businessModel)
            }
            // 内部事件
            when (businessModel.action!!.toLowerCase()) {
                "course_info" -> {
                }
                "topic_info" -> {
                }
                "magazine" -> {
                }
                "usercoursetag" -> {
                }
                "train" -> {
                }
                "refresh" -> cardLoadSupport?.reactiveDoRefresh(cell.parent!!)
                "switch_tab" -> cardLoadSupport?.reactiveDoSwitch(cell)
                "course_categories" -> {
                }
                "more_categories" -> {
                }
                "more_module_data" -> {
                }
                "internal_url" -> {
                }
                "external_url" -> {
                }
            }
        } catch (e: Exception) {
            Toast.makeText(targetView.context, "点击异常(no action)", Toast.LENGTH_SHORT).show()
        }

    }

    init {
        this.setOptimizedMode(true)
    }
}
