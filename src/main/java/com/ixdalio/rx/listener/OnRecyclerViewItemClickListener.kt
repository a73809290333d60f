/*
 * Reports a tap on a RecyclerView item by its adapter position.
 */
package com.ixdalio.rx.listener

interface OnRecyclerViewItemClickListener {
    fun onClick(position: Int)
}
