package com.ixdalio.rx.tangrammodule.helper

import com.tmall.wireless.tangram.structure.BaseCell

/**
 * What a click on a cell does: action (style.action; null when the cell has none), businessData
 * (a course or category id, or a URL) and the cell's title.
 */
data class BusinessModel(val action: String?, val businessData: String, val title: String)

object EventHelper {
    fun getBusinessModel(cell: BaseCell<*>): BusinessModel {
        val action = cell.optStringParam("action")
        return BusinessModel(if (action.isBlank()) null else action, cell.optStringParam("businessData"), cell.optStringParam("title"))
    }
}
