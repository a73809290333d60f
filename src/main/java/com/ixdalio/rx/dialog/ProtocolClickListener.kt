/*
 * One callback, protocolClick, with no arguments and no result.
 */
package com.ixdalio.rx.dialog

interface ProtocolClickListener {
    fun protocolClick()
}
