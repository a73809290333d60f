package com.ixdalio.rx.tangrammodule

import com.ixdalio.rx.tangrammodule.helper.BusinessModel

/**
 * The host's handling of a cell click, given what the cell opens.
 */
interface ClickListener {
    fun onClick(businessModel: BusinessModel)
}
